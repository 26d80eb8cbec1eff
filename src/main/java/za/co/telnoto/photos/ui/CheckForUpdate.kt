package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Update

/** Ask the updater. Null when the check fails. */
internal suspend fun AppViewModel.checkForUpdate(): Update? =
    runCatching { updater.check() }.getOrNull()
