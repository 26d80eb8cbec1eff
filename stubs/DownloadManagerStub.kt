// Stand-in for Android's download manager under Robolectric, whose own shadow fetches nothing:
// each enqueued request is fetched at once over HTTP with its headers, saved to its destination,
// and reported as Android reports it: a 503 is paused, waiting to retry; another HTTP error fails
// with its status code as the reason.
// For tests and local runs only; enabled with @Config(shadows = [DownloadManagerStub::class]).
package stubs

import android.app.DownloadManager
import android.database.Cursor
import android.database.MatrixCursor
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

@Implements(DownloadManager::class)
class DownloadManagerStub : ShadowDownloadManager() {
    /** Download id → status, failure reason, bytes saved. */
    private val outcomes = mutableMapOf<Long, Triple<Int, Int, Long>>()

    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long {
        val id = super.enqueue(request)
        val shadow = Shadow.extract<ShadowRequest>(request)
        val http = URL(shadow.uri.toString()).openConnection() as HttpURLConnection
        shadow.requestHeaders.forEach { http.setRequestProperty(it.first, it.second) }
        outcomes[id] = if (http.responseCode == 200) {
            val bytes = http.inputStream.use { it.readBytes() }
            shadow.destination?.path?.let { File(it).apply { parentFile?.mkdirs() }.writeBytes(bytes) }
            Triple(DownloadManager.STATUS_SUCCESSFUL, 0, bytes.size.toLong())
        } else if (http.responseCode == 503) {
            Triple(DownloadManager.STATUS_PAUSED, DownloadManager.PAUSED_WAITING_TO_RETRY, 0L)
        } else {
            Triple(DownloadManager.STATUS_FAILED, http.responseCode, 0L)
        }
        http.disconnect()
        return id
    }

    @Implementation
    override fun query(query: DownloadManager.Query): Cursor {
        val columns = arrayOf("_id", DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
        val cursor = MatrixCursor(columns)
        Shadow.extract<ShadowQuery>(query).ids.forEach { id ->
            outcomes[id]?.let { (status, reason, bytes) -> cursor.addRow(arrayOf<Any>(id, status, reason, bytes)) }
        }
        return cursor
    }
}
