/*
 * Reads the scanner's folder list on the IO dispatcher and returns an empty list if scanning
 * throws.
 */
package za.co.telnoto.photos.ui

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import za.co.telnoto.photos.data.MediaScanner

internal suspend fun AppViewModel.refreshFoldersFound(app: Application): List<Pair<String, Int>> =
    withContext(Dispatchers.IO) { runCatching { MediaScanner.folders(app) }.getOrDefault(emptyList()) }
