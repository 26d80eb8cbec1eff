package za.co.telnoto.photos.data

/** A share the user has created. */
data class Share(val uid: Long, val kind: String, val name: String, val folder: String, val people: List<SharedWith>)
