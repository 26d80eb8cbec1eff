/*
 * Draws the gallery: an optional selection bar, a row of kind filters with the sort order, then
 * one adaptive grid. The grid holds a full-width header, the collections, the folders, a count row
 * and then the picture tiles. All data arrives in the state and every action goes up through
 * callbacks; the only local state is which category picker, if any, is open. Two effects watch the
 * caller-owned grid state. One asks for more pictures when the last visible item is within 30 of
 * the end. The other scrolls to a picture index the state requests, then reports it handled.
 */
package za.co.telnoto.photos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import za.co.telnoto.photos.data.Album
import za.co.telnoto.photos.data.Library

/** A folder or collection row in the gallery grid. */
@Composable
fun FolderRow(name: String, subtitle: String?, onClick: () -> Unit) {
    // The subtitle line is left out when it is null.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.KeyboardArrowRight, null, tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.padding(start = 12.dp)) {
            Text(name)
            subtitle?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/**
 * The gallery: header, then the collections when none is open, then the open folder's folders,
 * then its pictures, more of them loaded near the end of the grid.
 */
@Composable
fun GalleryScreen(
    state: GalleryState,
    sort: String,
    imageLoader: ImageLoader,
    onLoadMore: () -> Unit,
    onReload: (reset: Boolean, refreshing: Boolean) -> Unit,
    onSetKind: (String) -> Unit,
    onOpenFolder: (String) -> Unit,
    onGoUp: () -> Boolean,
    onToggleSelected: (Long) -> Unit,
    onSelectAll: () -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    gridState: LazyGridState,
    onOpen: (Int) -> Unit,
    onLongPress: (Long) -> Unit,
    editable: List<Album>,
    onLoadCategories: () -> Unit,
    onAddAllToCategory: (Album) -> Unit,
    onAddSelectedTo: (Album) -> Unit,
    onAddSelectedToNew: (String) -> Unit,
    onRemoveSelected: () -> Unit,
    onDownloadAlbum: () -> Unit,
    onOpenLibrary: (Library) -> Unit,
    onShare: () -> Unit,
    onScrollHandled: () -> Unit,
) {
    // null: no picker; true: for the selection; false: for every picture loaded.
    var picking by remember { mutableStateOf<Boolean?>(null) }
    // Collections are listed only at the top level: no collection chosen (uid 0) and no album
    // open.
    val showLibraries = state.libraryUid == 0 && !state.inAlbum
    // Header, collections and folders come before the pictures in the grid.
    val before = 1 + (if (showLibraries) state.libraries.size else 0) + state.folders.size

    Column(Modifier.fillMaxSize()) {
        if (state.selecting) {
            Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${state.selected.size} selected", Modifier.weight(1f).padding(start = 8.dp))
                    TextButton(onClick = onSelectAll) { Text("Select all") }
                    // Categories are loaded before the picker opens, so its list can fill in.
                    TextButton(onClick = { onLoadCategories(); picking = true }) { Text("Add to") }
                    // Take out is offered only inside an album the user may change.
                    if (state.inAlbum && state.albumCanEdit) TextButton(onClick = onRemoveSelected) { Text("Take out") }
                }
            }
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The empty kind string means all kinds; "bin" is the same value the root checks to
            // open the viewer in bin mode.
            listOf("" to "All", "image" to "Photos", "video" to "Videos", "bin" to "Bin").forEach { (kind, label) ->
                FilterChip(state.kind == kind, { onSetKind(kind) }, { Text(label) })
            }
            // Any sort value other than "oldest" reads as newest first.
            Text(if (sort == "oldest") "Oldest first" else "Newest first", fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (state.refreshing) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Adaptive cells fit as many 104 dp columns as the width allows; every item except the
        // picture tiles spans a full line.
        LazyVerticalGrid(GridCells.Adaptive(104.dp), Modifier.fillMaxSize(), gridState) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                GalleryHeader(state, onBack, onDownloadAlbum, state.total, onShare)
            }
            if (showLibraries) {
                items(state.libraries.size, span = { GridItemSpan(maxLineSpan) }) { GalleryLibrary(state, onOpenLibrary, it) }
            }
            items(state.folders.size, span = { GridItemSpan(maxLineSpan) }) {
                val folder = state.folders[it]
                FolderRow(folder.name, "${folder.count} pictures") { onOpenFolder(folder.path) }
            }
            // The count row shows when the server reports pictures or some are loaded. Otherwise,
            // once loading stops, the empty prompt shows only if there are no collections or
            // folders either.
            if (state.total > 0 || state.assets.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${state.total} pictures", Modifier.weight(1f).padding(start = 12.dp), fontSize = 12.sp)
                        if (!state.selecting) {
                            TextButton(onClick = { onLoadCategories(); picking = false }) { Text("Add all to") }
                        }
                        // Reload passes both reset and refreshing as true.
                        TextButton(onClick = { onReload(true, true) }) { Text("Reload") }
                    }
                }
            } else if (!state.loading && !showLibraries && state.folders.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    TextButton(onClick = onRefresh, Modifier.padding(12.dp)) { Text("Nothing here. Look again") }
                }
            }
            // GalleryItemContent returns a function that is called here with this grid scope and
            // the tile index.
            items(state.assets.size) {
                GalleryItemContent(state.assets, state, onToggleSelected, onOpen, imageLoader)(this, it)
            }
        }
    }

    // More pictures when the last ones come into view.
    val loadMore by rememberUpdatedState(onLoadMore)
    // Keyed on the grid state, so it starts once and keeps collecting, and the updated-state
    // holder calls the latest onLoadMore without a restart. snapshotFlow emits only when the value
    // changes, so loadMore fires on entering the last 30 items, not on every scroll frame.
    // Example: with 200 items, a last visible index of 170 gives true. A grid of 30 items or fewer
    // is always near the end.
    LaunchedEffect(gridState) {
        snapshotFlow {
            val info = gridState.layoutInfo
            (info.visibleItemsInfo.lastOrNull()?.index ?: 0) >= info.totalItemsCount - 30
        }.collect { nearEnd -> if (nearEnd) loadMore() }
    }
    // Back from the viewer: show the picture last viewed.
    LaunchedEffect(state.scrollTo) {
        // Null means no scroll is pending.
        val index = state.scrollTo ?: return@LaunchedEffect
        // One extra item, the count row, stands before the pictures.
        gridState.scrollToItem(before + 1 + index)
        // Example: with 2 collections and 3 folders shown, before is 6, so picture 4 is grid item
        // 11. scrollToItem suspends until the scroll is done, so the handled report comes after
        // it.
        onScrollHandled()
    }

    // forSelection decides which callback a listed album uses; any choice closes the dialog.
    picking?.let { forSelection ->
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { picking = null },
            title = { Text(if (forSelection) "Add ${state.selected.size} to a category" else "Add all ${state.assets.size} to a category") },
            text = {
                Column {
                    // Only albums passed in as editable are offered; with none, only the new-name
                    // field is left.
                    editable.forEach { album ->
                        TextButton(onClick = {
                            if (forSelection) onAddSelectedTo(album) else onAddAllToCategory(album)
                            picking = null
                        }) { Text(album.name) }
                    }
                    // The name is remembered inside the dialog, so it starts empty each time the
                    // picker opens. In all-pictures mode, Create and add first selects everything,
                    // so both modes add through the selection.
                    OutlinedTextField(name, { name = it }, label = { Text("New category") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (!forSelection) onSelectAll()
                    onAddSelectedToNew(name)
                    picking = null
                }) { Text("Create and add") }
            },
            dismissButton = { TextButton(onClick = { picking = null }) { Text("Cancel") } },
        )
    }
}
