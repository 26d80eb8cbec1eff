package za.co.telnoto.photos.data

/** An open resumable upload: its id, the bytes the server already holds and the chunk size it asks for. */
data class UploadStart(val uploadId: Long, val received: Long, val chunkBytes: Int)
