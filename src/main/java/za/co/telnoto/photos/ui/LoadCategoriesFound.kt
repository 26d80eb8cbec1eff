/*
 * Fetches all albums, giving null rather than an exception on failure.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Album

internal suspend fun loadCategoriesFound(model: AppViewModel): List<Album>? =
    runCatching { model.api().albums() }.getOrNull()
