package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.AssetPage
import za.co.telnoto.photos.data.Config

internal suspend fun loadPageFetched(
    config: Config,
    offset: Int,
    state: GalleryState,
): AssetPage? =
    runCatching {
        // Pages hold 120 items from offset; kind "bin" sends an empty kind filter and true for the
        // following flag.
        Api(config.baseUrl, config.token).assets(
            120, offset, config.sort,
            state.libraryUid,
            state.path,
            // Only media kinds are passed as a filter; anything else means no filter.
            state.kind?.takeIf { it == "image" || it == "video" }.orEmpty(),
            state.kind == "bin",
            state.albumUid,
        )
    }.getOrNull()
