// Stand-in for the phone's MediaStore under Robolectric (the host has none): serves the rows and
// bytes of a folder of pictures and videos, with the columns MediaScanner reads. For tests and
// local runs only.
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * Lists every file under root as an image or video row by its extension; unlike Android's
 * MediaStore, query ignores selection, arguments and sort order, and writes change nothing.
 */
class MediaStoreStub : ContentProvider() {
    /** The phone's storage: "DCIM/Camera/a.jpg" is in the bucket "DCIM/Camera"; a file at the top has none. */
    lateinit var root: File

    private val videoExtensions = setOf("mp4", "mov", "3gp", "webm", "mkv")

    private fun files(video: Boolean): List<File> =
        root.walkTopDown().filter { it.isFile && (it.extension.lowercase() in videoExtensions) == video }
            .sortedBy { it.path }.toList()

    private fun collection(video: Boolean): Uri =
        if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val video = uri.pathSegments.getOrNull(1) == "video"
        val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME)
        val cursor = MatrixCursor(columns)
        files(video).forEachIndexed { i, f ->
            val folder = f.parentFile!!.relativeTo(root).path
            cursor.addRow(columns.map { column ->
                when (column) {
                    // Ids are positions in path order and shift as files come and go, whereas
                    // MediaStore ids stay fixed.
                    MediaStore.MediaColumns._ID -> i + 1L
                    MediaStore.MediaColumns.DISPLAY_NAME -> f.name
                    MediaStore.MediaColumns.SIZE -> f.length()
                    MediaStore.MediaColumns.DATE_MODIFIED -> f.lastModified() / 1000
                    MediaStore.MediaColumns.RELATIVE_PATH -> if (folder.isEmpty()) null else "$folder/"
                    // Every row gets one fixed owner, where MediaStore records the app that
                    // created the item.
                    MediaStore.MediaColumns.OWNER_PACKAGE_NAME -> "com.android.camera"
                    MediaStore.MediaColumns.DATA -> File(Environment.getExternalStorageDirectory(), f.relativeTo(root).path).path
                    else -> null
                }
            })
        }
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val video = uri.pathSegments.getOrNull(1) == "video"
        val file = files(video).getOrNull(ContentUris.parseId(uri).toInt() - 1) ?: throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /** Registers the stand-in for MediaStore's authority, serving [root]; each video gets a first frame to decode. */
        fun install(root: File): MediaStoreStub {
            val stub = Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY)
            stub.root = root
            stub.files(true).forEachIndexed { i, _ ->
                val frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 90, 160)) }
                val uri = ContentUris.withAppendedId(stub.collection(true), i + 1L)
                ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(stub.context!!, uri), 0, frame)
            }
            return stub
        }
    }
}
