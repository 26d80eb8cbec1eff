/*
 * Removes the picked ids from the gallery's album; errors become a failed Result.
 */
package za.co.telnoto.photos.ui

internal suspend fun AppViewModel.removeSelectedFromAlbumResult(
    state: GalleryState,
    picked: Set<Long>,
): Result<Int> =
    runCatching { api().removeFromAlbum(state.albumUid, picked) }
