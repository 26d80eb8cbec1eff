package za.co.telnoto.photos.data

/** What the server answers when this device is claimed: its token, the person's name and their collections. */
data class Pairing(val token: String, val user: String, val libraries: List<Library>)
