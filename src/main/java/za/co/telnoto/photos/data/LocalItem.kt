package za.co.telnoto.photos.data

import android.net.Uri

/** A picture or video on the phone; [bucket] is its folder path, blank when unknown. */
data class LocalItem(
    val id: Long,
    val uri: Uri,
    val name: String,
    val size: Long,
    val modified: Long,
    val bucket: String,
    val ownerPackage: String,
    val isVideo: Boolean,
)
