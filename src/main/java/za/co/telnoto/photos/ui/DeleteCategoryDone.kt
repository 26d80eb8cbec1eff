/*
 * Deletes an album by uid, wrapping any thrown exception in the Result.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Album

internal suspend fun deleteCategoryDone(model: AppViewModel, album: Album): Result<Unit> =
    runCatching { model.api().deleteAlbum(album.uid) }
