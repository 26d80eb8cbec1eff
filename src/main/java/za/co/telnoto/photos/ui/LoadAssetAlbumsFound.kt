/*
 * Fetches the albums that contain one asset, or null if the request throws.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.AlbumRef

internal suspend fun loadAssetAlbumsFound(model: AppViewModel, assetUid: Long): List<AlbumRef>? =
    runCatching { model.api().assetAlbums(assetUid) }.getOrNull()
