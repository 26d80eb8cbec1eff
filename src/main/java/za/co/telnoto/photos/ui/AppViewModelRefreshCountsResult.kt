/*
 * Counts the scanned media in the chosen folders and how many of them the hash index marks as
 * uploaded.
 */
package za.co.telnoto.photos.ui

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import za.co.telnoto.photos.data.HashIndex
import za.co.telnoto.photos.data.MediaScanner

internal suspend fun AppViewModel.refreshCountsResult(app: Application): Counts =
    withContext(Dispatchers.IO) {
        runCatching {
            val selected = config.value.folders
            val index = HashIndex(app)
            val assets = MediaScanner.list(app)
                .filter { selected.isEmpty() || selected.contains(it.bucket.ifBlank { "Other" }) }
            var done = 0
            for (a in assets) {
                // Items with no cached hash for this id, size and modified time count as not done.
                val sha = index.knownHash(index.key(a.id, a.size, a.modified)) ?: continue
                if (index.isUploaded(sha)) done++
            }
            Counts(assets.size, done)
        }.getOrDefault(Counts())
    }
