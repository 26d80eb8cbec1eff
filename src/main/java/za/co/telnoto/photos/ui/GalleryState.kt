/*
 * Holds the gallery screen's immutable state: a paged asset list, folder browsing inside a
 * library, and an open album with the library and path to return to. Computed properties derive
 * breadcrumbs and navigation flags from these fields.
 */
package za.co.telnoto.photos.ui

import za.co.telnoto.photos.data.Asset
import za.co.telnoto.photos.data.Folder
import za.co.telnoto.photos.data.Library

/** UI state of the gallery screen. */
data class GalleryState(
    val assets: List<Asset> = emptyList(),
    val total: Int = 0,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val exhausted: Boolean = false,
    val viewing: Int = -1,
    val scrollTo: Int? = null,          // index to scroll the grid to

    // folder mode
    val libraries: List<Library> = emptyList(),
    val libraryUid: Int = 0,
    val libraryName: String = "",
    val path: String = "",
    val folders: List<Folder> = emptyList(),

    // album mode
    val kind: String = "",
    val albumUid: Long = 0L,
    val albumName: String = "",
    val albumCanEdit: Boolean = false,
    val returnLibraryUid: Int = 0,
    val returnLibraryName: String = "",
    val returnPath: String = "",

    val selected: Set<Long> = emptySet(),
) {
    /**
     * The path "a/b" yields crumbs ["a", "b"]; a blank path yields no crumbs instead of one empty
     * crumb.
     */
    val crumbs: List<String> get() = if (path.isBlank()) emptyList() else path.split('/')
    val inAlbum: Boolean get() = albumUid != 0L
    val selecting: Boolean get() = selected.isNotEmpty()
    val atRoot: Boolean get() = libraryUid == 0 && !inAlbum
    /**
     * Going up is possible from an album, from a subfolder, or from a library when more than one
     * library exists.
     */
    val canGoUp: Boolean get() = inAlbum || path.isNotBlank() || (libraryUid != 0 && libraries.size > 1)
}
