/*
 * Picks one of three screens from the current tab value, shows it inside a padded full-size box,
 * and connects each screen's callbacks to the view model. The internal entry function builds a
 * holder from the state objects and calls it with the scaffold padding right away. The holder
 * reads State values during composition, so when a value changes, the chosen screen recomposes.
 * Callbacks are wrapped in remember keyed on the model, and sometimes on gallery, tab or
 * leaveCategory, so they keep the same identity across recompositions. The categories screen sets
 * tab back to 0 after opening an album, which switches the view to the gallery.
 */
package za.co.telnoto.photos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.work.WorkInfo
import za.co.telnoto.photos.data.Album
import za.co.telnoto.photos.data.Config
import za.co.telnoto.photos.data.Update
import za.co.telnoto.photos.ui.AppViewModel
import za.co.telnoto.photos.ui.CategoriesScreen
import za.co.telnoto.photos.ui.CategoriesState
import za.co.telnoto.photos.ui.Counts
import za.co.telnoto.photos.ui.FolderChoice
import za.co.telnoto.photos.ui.GalleryScreen
import za.co.telnoto.photos.ui.GalleryState
import za.co.telnoto.photos.ui.HomeScreen

/**
 * Body content of the scaffold: shows the screen for the selected tab
 * (0 = gallery, 1 = categories, anything else = home).
 */
private class MainActivityScaffoldContent(
    private val model: AppViewModel,
    private val gallery: State<GalleryState>,
    private val leaveCategory: () -> Unit,
    private val gridState: LazyGridState,
    private val tab: MutableState<Int>,
    private val config: State<Config>,
    private val categories: State<CategoriesState>,
    private val counts: State<Counts>,
    private val work: State<WorkInfo?>,
    private val folders: State<List<FolderChoice>>,
    private val update: State<Update?>,
    private val updateProgress: State<Float?>,
) {
    /**
     * Reading tab.value here means a tab change recomposes this box with a different screen.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Padding applied after fillMaxSize keeps content clear of the scaffold's bars while the
        // box still fills the whole area.
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Any tab value other than 0 or 1, including negatives, shows the home screen.
            when (tab.value) {
                // Arguments are positional, so their order must match GalleryScreen's parameter
                // list. loadMore and toggleSelected are each passed twice, once wrapped in a
                // lambda and once as a method reference. The back handler decides when it runs: in
                // an album it calls leaveCategory, otherwise it goes up one folder.
                0 -> GalleryScreen(
                    gallery.value, config.value.sort, model.imageLoader(config.value),
                    remember(model) { { model.loadMore() } },
                    remember(model) { model::loadMore },
                    remember(model) { model::setKind },
                    remember(model) { model::openFolder },
                    remember(model) { model::goUp },
                    remember(model) { model::toggleSelected },
                    remember(model) { model::selectAll },
                    remember(model) { model::refreshGallery },
                    remember(gallery, leaveCategory, model) {
                        { if (gallery.value.inAlbum) leaveCategory() else model.goUp() }
                    },
                    gridState,
                    remember(model) { model::openViewer },
                    remember(model) { model::toggleSelected },
                    categories.value.editable,
                    remember(model) { { model.loadCategories() } },
                    remember(model) { model::addOpenAlbumToCategory },
                    remember(model) { { album: Album -> model.addSelectedTo(album) } },
                    remember(model) { { name: String -> model.addSelectedToNew(name) } },
                    remember(model) { { model.removeSelectedFromAlbum() } },
                    remember(model, gallery) {
                        {
                            // Builds an Album from the open album's uid, name and edit flag, with
                            // 0 and true in fixed positions. Because the key is the gallery State
                            // object and not its value, the click still reads the latest fields.
                            model.offerDownload(
                                Album(
                                    gallery.value.albumUid, gallery.value.albumName, 0,
                                    true, gallery.value.albumCanEdit,
                                ),
                            )
                        }
                    },
                    remember(model) { model::openLibrary },
                    remember(model) { { model.openSharing() } },
                    remember(model) { { model.scrollHandled() } },
                )
                // Opening an album calls the model and then sets tab to 0, so the user lands in
                // the gallery. That lambda is keyed on tab so it writes to the current
                // MutableState.
                1 -> CategoriesScreen(
                    categories.value,
                    remember(model) { { model.loadCategories() } },
                    remember(model, tab) { { album: Album -> model.openAlbum(album); tab.value = 0 } },
                    remember(model) { { name: String -> model.createCategory(name) } },
                    remember(model) { { album: Album, name: String -> model.renameCategory(album, name) } },
                    remember(model) { { album: Album -> model.deleteCategory(album) } },
                    remember(model) { { album: Album -> model.offerDownload(album) } },
                )
                else -> HomeScreen(
                    config = config.value,
                    counts = counts.value,
                    work = work.value,
                    folders = folders.value,
                    onToggleFolder = remember(model) { model::toggleFolder },
                    onToggleSubfolders = remember(model) { model::toggleSubfolders },
                    onSetSort = remember(model) { model::setSort },
                    onSyncNow = remember(model) { model::backUpNow },
                    update = update.value,
                    updateProgress = updateProgress.value,
                    onInstallUpdate = remember(model) { { model.installUpdate() } },
                    onSetPreferences = remember(model) { { auto: Boolean, wifi: Boolean, charging: Boolean -> model.setPreferences(auto, wifi, charging) } },
                    onStopBackup = remember(model) { { model.stopBackup() } },
                    onUnpair = remember(model) { { model.unpair() } },
                )
            }
        }
    }
}

/** Builds the scaffold body for the selected tab and shows it. */
@Composable
internal fun mainActivityContent(
    model: AppViewModel,
    gallery: State<GalleryState>,
    leaveCategory: () -> Unit,
    gridState: LazyGridState,
    tab: MutableState<Int>,
    config: State<Config>,
    categories: State<CategoriesState>,
    counts: State<Counts>,
    work: State<WorkInfo?>,
    folders: State<List<FolderChoice>>,
    update: State<Update?>,
    updateProgress: State<Float?>,
    padding: PaddingValues,
) {
    // Each call builds a new holder and invokes it at once; only the remembered lambdas inside it
    // last across recompositions.
    MainActivityScaffoldContent(
        model, gallery, leaveCategory, gridState, tab, config, categories, counts, work, folders, update, updateProgress,
    )(padding)
}
