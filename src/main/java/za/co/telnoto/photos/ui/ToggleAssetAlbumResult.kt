package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Album

/**
 * Removes a single asset from an album when [isIn], otherwise adds it.
 * Returns the count reported by the API.
 */
suspend fun toggleAssetAlbumResult(
    model: AppViewModel,
    isIn: Boolean,
    album: Album,
    assetUid: Long,
): Result<Int> = runCatching {
    // Both branches send a one-item list, so the returned count covers only this asset.
    if (isIn) model.api().removeFromAlbum(album.uid, listOf(assetUid))
    else model.api().addToAlbum(album.uid, listOf(assetUid))
}
