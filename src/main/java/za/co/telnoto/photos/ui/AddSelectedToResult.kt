/*
 * Adds the picked uids to an album, returning any thrown exception as a failed Result.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Album

internal suspend fun AppViewModel.addSelectedToResult(album: Album, picked: Set<Long>): Result<Int> =
    runCatching { api().addToAlbum(album.uid, picked) }
