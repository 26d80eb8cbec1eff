package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Album
import za.co.telnoto.photos.data.AlbumRef

/**
 * editable is recomputed on every read, so it always matches the current items.
 */
data class CategoriesState(
    val loading: Boolean = false,
    val items: List<Album> = emptyList(),
    val memberOf: Map<Long, List<AlbumRef>> = emptyMap(),
    val download: Album? = null,
) {
    /** Only the albums the signed-in user can edit. */
    val editable: List<Album> get() = items.filter { it.canEdit }
}
