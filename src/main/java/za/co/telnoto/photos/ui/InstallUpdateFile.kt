/*
 * Downloads an update and publishes progress to the model as a 0–1 fraction; any failure returns
 * null.
 */
package za.co.telnoto.photos.ui

import java.io.File

import za.co.telnoto.photos.data.Update

internal suspend fun installUpdateFile(model: AppViewModel, update: Update): File? =
    runCatching {
        // Skips progress when the total isn't positive, which avoids dividing by zero; 50 of 200
        // gives 0.25.
        model.updater.download(update) { sent, total ->
            if (total > 0) model._updateProgress.value = (sent.toFloat() / total).coerceIn(0f, 1f)
        }
    }.getOrNull()
