package za.co.telnoto.photos.ui

import android.app.Application
import za.co.telnoto.photos.data.AlbumDownload

/**
 * Watches a [AlbumDownload.Started] download and returns its
 * [AlbumDownload.Start] state.
 */
suspend fun startDownloadOutcome(app: Application, download: AlbumDownload.Started): AlbumDownload.Start =
    AlbumDownload.watchStart(app, download.id)
