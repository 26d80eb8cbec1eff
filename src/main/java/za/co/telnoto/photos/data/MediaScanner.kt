package za.co.telnoto.photos.data

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest

/** The phone's pictures and videos, as Android's MediaStore lists them. */
object MediaScanner {

    private val columns = arrayOf(
        MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.SIZE,
        MediaStore.MediaColumns.DATE_MODIFIED,
    )

    fun list(context: Context): List<LocalItem> =
        query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false) +
            query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true)

    @Suppress("DEPRECATION")
    private fun query(context: Context, collection: Uri, isVideo: Boolean): List<LocalItem> {
        val found = mutableListOf<LocalItem>()
        // Android 10 brought the relative path and the owner; before it the bucket comes from the
        // file's path under external storage, and there is no owner.
        val q = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        val asked = columns + if (q) arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
            else arrayOf(MediaStore.MediaColumns.DATA)
        val storage = Environment.getExternalStorageDirectory().path
        context.contentResolver.query(collection, asked, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                found += LocalItem(
                    id = id,
                    uri = ContentUris.withAppendedId(collection, id),
                    name = c.getString(1) ?: "$id",
                    size = c.getLong(2),
                    modified = c.getLong(3),
                    // "DCIM/Camera/", or "<external storage>/DCIM/Camera/a.jpg", is the bucket path "DCIM/Camera".
                    bucket = (if (q) c.getString(4) else c.getString(4)?.let { File(it).parent?.removePrefix(storage) })
                        ?.trim('/') ?: "",
                    ownerPackage = if (q) c.getString(5) ?: "" else "",
                    isVideo = isVideo,
                )
            }
        }
        return found
    }

    /** Each folder with how many pictures and videos it holds; a blank folder counts as "Other". */
    fun folders(context: Context): List<Pair<String, Int>> =
        list(context).groupingBy { it.bucket.ifBlank { "Other" } }.eachCount().toList().sortedBy { it.first }

    /** SHA-256 of the content, as lowercase hex; null when it cannot be read. */
    fun sha256(context: Context, uri: Uri): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buf = ByteArray(256 * 1024)
            while (true) {
                val n = input.read(buf); if (n <= 0) break
                digest.update(buf, 0, n)
            }
        } ?: return null
        digest.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    /** A JPEG of a video's first frame, or null when none can be had. */
    fun posterFrame(context: Context, uri: Uri): ByteArray? = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            val frame = retriever.getFrameAtTime(0) ?: return null
            ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        } finally {
            retriever.release()
        }
    }.getOrNull()
}
