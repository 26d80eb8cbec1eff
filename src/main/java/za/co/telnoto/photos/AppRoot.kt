package za.co.telnoto.photos

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import za.co.telnoto.photos.ui.AppViewModel
import za.co.telnoto.photos.ui.DownloadDialog
import za.co.telnoto.photos.ui.PairScreen
import za.co.telnoto.photos.ui.SharingSheet
import za.co.telnoto.photos.ui.ViewerScreen

/** Root UI; system Back pops one level. */
internal object AppRoot {
    @Composable
    operator fun invoke() {
        // One view model instance is scoped to the hosting activity or navigation owner, and every
        // state below is collected from it, so each emission recomposes this root.
        val model: AppViewModel = viewModel()
        val config by model.config.collectAsState()
        val pairing by model.pairing.collectAsState()
        val counts by model.counts.collectAsState()
        val gallery by model.gallery.collectAsState()
        val folders by model.folders.collectAsState()
        val shares by model.shares.collectAsState()
        val work by model.work.collectAsState()
        val updateInfo by model.update.collectAsState()
        val updateProgress by model.updateProgress.collectAsState()
        val categories by model.categories.collectAsState()
        val message by model.notice.collectAsState()
        val snackbar = remember { SnackbarHostState() }

        // The tab index is kept across configuration changes by rememberSaveable. Index 0 is the
        // gallery tab, which the Back handlers check, and closing an album switches to index 1.
        val tabState = rememberSaveable { mutableStateOf(0) }
        var tab by tabState
        // The grid state is remembered here, above the tab content, so the photos grid can keep
        // its scroll position while another tab is shown.
        val photosGrid = rememberLazyGridState()

        // The Unit key makes this run once when the root first enters composition, and not on
        // later recompositions.
        LaunchedEffect(Unit) { loadConfigEffect(model) }
        // This re-launches each time the paired flag flips, including the flip from unpaired to
        // paired after pairing completes.
        LaunchedEffect(config.paired) { pairedEffect(model, config) }
        // Surface one-shot notices as a snackbar.
        LaunchedEffect(message) { noticeEffect(message, model, snackbar) }
        // Each tab change cancels the running effect and starts a new one for the newly selected
        // tab.
        LaunchedEffect(tab) { tabEffect(model, tab, config) }

        // Leaving an album both clears it in the model and moves to tab 1, so Back from an album
        // lands on that tab rather than the gallery root.
        val closeAlbum = { model.closeAlbum(); tab = 1 }

        // Re-run whenever the observed work changes state.
        // A null work entry gives a null key, so the effect also runs when work appears or
        // disappears.
        LaunchedEffect(work?.state) { workEffect(model, work) }

        // The early return skips registering any Back handler and skips the Scaffold while
        // unpaired.
        if (!config.paired) {
            // The trim drops the edge space left when either build field is blank.
            val deviceName = (Build.MANUFACTURER + " " + Build.MODEL).trim()
            PairScreen(pairing, deviceName, pairAction(model), pairDone(model))
            return
        }

        // System Back one level: leave selection/album first. Back from the gallery root falls through to the default (exit app).
        BackHandler(enabled = tab == 0 && gallery.viewing < 0 && gallery.selecting) { model.clearSelection() }
        // This handler and the one before it never both run, because one requires selecting and
        // the other requires not selecting. Both stay disabled while the viewer is open.
        BackHandler(enabled = tab == 0 && gallery.viewing < 0 && !gallery.selecting && gallery.canGoUp) {
            if (gallery.inAlbum) {
                closeAlbum()
            } else {
                model.goUp()
            }
        }

        // The viewer is its own full-screen overlay - no nav chrome, system Back closes.
        if (gallery.viewing >= 0) {
            // This handler is registered only while an asset is being viewed, and it is registered
            // after the gallery handlers.
            BackHandler { model.closeViewer() }
            ViewerScreen(
                assets = gallery.assets,
                initialIndex = gallery.viewing,
                imageLoader = model.imageLoader(config),
                playerClient = model.playerClient(config),
                onNeedMore = { model.loadMore() },
                onPageChanged = viewerPageChange(model),
                onClose = viewerClose(model),
                editable = categories.editable,
                memberOf = categories.memberOf,
                lastAlbumUid = config.lastAlbumUid,
                onLoadAlbumsFor = { uid -> model.loadAssetAlbums(uid) },
                onToggleAlbum = { uid, album -> model.toggleAssetAlbum(uid, album) },
                onAddToNewAlbum = { uid, name -> model.addAssetToNew(uid, name) },
                inBin = gallery.kind == "bin",
                onSetDeleted = { uid, deleted -> model.setDeleted(uid, deleted) },
            )
            // Returning here keeps the dialogs and the tab scaffold from composing underneath the
            // viewer.
            return
        }

        // Copying the delegated property into a local value lets the null check smart-cast it.
        val downloadState = categories.download
        if (downloadState != null) {
            DownloadDialog(download = downloadState, onStart = { model.startDownload() }, onCancel = downloadCancel(model))
        }
        if (shares.open) {
            // With no breadcrumbs, an empty folder name is passed.
            SharingSheet(state = shares, folder = gallery.crumbs.lastOrNull() ?: "", onToggle = sharingStop(model), onCreate = sharingCreate(model), onDismiss = sharingClose(model))
        }

        // Each value is wrapped in rememberUpdatedState so the content lambda reads the latest
        // collected value through a stable State object.
        Scaffold(
            bottomBar = { mainActivityTabs(tabState) },
            snackbarHost = { mainActivitySnackbar(snackbar) }
        ) { padding ->
            mainActivityContent(model, rememberUpdatedState(gallery), closeAlbum, photosGrid, tabState, rememberUpdatedState(config), rememberUpdatedState(categories), rememberUpdatedState(counts), rememberUpdatedState(work), rememberUpdatedState(folders), rememberUpdatedState(updateInfo), rememberUpdatedState(updateProgress), padding)
        }
    }
}
