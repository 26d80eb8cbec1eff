package za.co.telnoto.photos.data

/** The server's answer to a finished upload, e.g. "stored" or "duplicate", with the asset it made. */
data class UploadResult(val status: String, val assetUid: Long?)
