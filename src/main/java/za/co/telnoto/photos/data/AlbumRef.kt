package za.co.telnoto.photos.data

/** A category that holds a picture. */
data class AlbumRef(val uid: Long, val name: String)
