/*
 * Sends the trimmed new name for the album and returns any error as a Result.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Album

internal suspend fun AppViewModel.renameCategoryDone(album: Album, name: String): Result<Unit> =
    runCatching {
        api().renameAlbum(album.uid, name.trim())
    }
