package za.co.telnoto.photos.data

/** A category (album): its picture count, whether it is the user's own, whether it may be changed, and its size. */
data class Album(val uid: Long, val name: String, val count: Int, val personal: Boolean, val canEdit: Boolean, val bytes: Long = 0)
