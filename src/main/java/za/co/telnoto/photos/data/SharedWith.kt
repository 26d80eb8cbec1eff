package za.co.telnoto.photos.data

/** Who a share has been granted to. */
data class SharedWith(val userUid: Int, val name: String, val canAnnotate: Boolean)
