/*
 * Shows one collection from state.libraries as a FolderRow with no subtitle, and a tap calls
 * onOpenLibrary with that collection; GalleryLibrary builds the item and invokes it with the grid
 * index.
 */
package za.co.telnoto.photos.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import za.co.telnoto.photos.data.Library

private class GalleryLibraryItem(
    private val state: GalleryState,
    private val onOpenLibrary: (Library) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must lie within state.libraries, or the lookup throws.
        val library = state.libraries[index]

        // remember is keyed on onOpenLibrary and library, so the same click lambda is kept across
        // recompositions until either of them changes.
        FolderRow(library.name, subtitle = null, onClick = remember(onOpenLibrary, library) { {
            onOpenLibrary(
                library
            )
        } })
    }


}

/** The row of the collection at [index], for the grid. */
@Composable
internal fun LazyGridItemScope.GalleryLibrary(state: GalleryState, onOpenLibrary: (Library) -> Unit, index: Int) =
    GalleryLibraryItem(state, onOpenLibrary)(this, index)
