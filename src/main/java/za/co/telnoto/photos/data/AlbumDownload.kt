package za.co.telnoto.photos.data

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import kotlinx.coroutines.delay

/** Hands a category's zip to Android's download manager and watches it get going. */
object AlbumDownload {

    /** An enqueued download; [publicFolder] when it goes to the public Downloads folder. */
    data class Started(val id: Long, val publicFolder: Boolean)

    enum class Start { RUNNING, DONE, BUSY, FAILED }

    fun enqueue(context: Context, url: String, token: String, name: String): Started {
        // Android 10 and later let any app write to Downloads; before that it needs storage access.
        val publicFolder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        val file = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { "category" } + ".zip"
        val request = DownloadManager.Request(Uri.parse(url))
            .addRequestHeader("Authorization", "Bearer $token")
            .setTitle(name)
            .setMimeType("application/zip")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        if (publicFolder) request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file)
        else request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, file)
        val id = context.getSystemService(DownloadManager::class.java).enqueue(request)
        return Started(id, publicFolder)
    }

    /**
     * Waits up to about 30 s for the download to run. The archive answers 503 or 429 while it
     * is busy making other downloads: the download manager pauses a 503 to retry it later, and
     * fails other HTTP errors with the status code as the reason.
     */
    suspend fun watchStart(context: Context, id: Long): Start {
        val manager = context.getSystemService(DownloadManager::class.java)
        repeat(60) {
            manager.query(DownloadManager.Query().setFilterById(id))?.use { c ->
                if (!c.moveToFirst()) return Start.FAILED
                val reason = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                when (c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                    DownloadManager.STATUS_RUNNING -> return Start.RUNNING
                    DownloadManager.STATUS_SUCCESSFUL -> return Start.DONE
                    DownloadManager.STATUS_PAUSED -> if (reason == DownloadManager.PAUSED_WAITING_TO_RETRY) return Start.BUSY
                    DownloadManager.STATUS_FAILED -> return if (reason == 503 || reason == 429) Start.BUSY else Start.FAILED
                }
            }
            delay(500)
        }
        return Start.RUNNING
    }
}
