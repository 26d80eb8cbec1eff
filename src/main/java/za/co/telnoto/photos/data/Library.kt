package za.co.telnoto.photos.data

/** A collection on the server that this phone can file into and browse. */
data class Library(val uid: Int, val code: String, val name: String)
