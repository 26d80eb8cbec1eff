package za.co.telnoto.photos.data

/** A newer build available for download. */
data class Update(val versionCode: Int, val versionName: String, val bytes: Long, val url: String)
