package za.co.telnoto.photos.data

/** A share someone granted this user. */
data class ReceivedShare(val uid: Long, val name: String, val by: String, val canAnnotate: Boolean)
