/*
 * Re-fetches the album by its uid, returning null if the request fails.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Album

internal suspend fun offerDownloadSized(model: AppViewModel, album: Album): Album? =
    runCatching { model.api().album(album.uid) }.getOrNull()
