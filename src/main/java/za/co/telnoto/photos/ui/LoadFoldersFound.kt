/*
 * Lists folders under the gallery state's library and path through a new Api; any failure returns
 * an empty list.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.Config
import za.co.telnoto.photos.data.Folder

internal suspend fun loadFoldersFound(config: Config, state: GalleryState): List<Folder> =
    runCatching { Api(config.baseUrl, config.token).folders(state.libraryUid, state.path) }
        .getOrElse { emptyList() }
