package za.co.telnoto.photos.data

/** A folder on the phone, with its path and how many items it holds. */
data class Folder(val name: String, val path: String, val count: Int)
