/*
 * Starts the app and holds the small functions the root UI calls. The activity asks for media read
 * access and sets the themed root composable as its content. The effect functions are what the
 * root's launched effects run: each picks which view-model refreshes to start from the paired
 * flag, the tab number or the backup work's state. The paired and tab effects do nothing until the
 * device is paired. The one-line factories wrap view-model calls as the callbacks the screens
 * take, and the tab bar reads and writes the same tab state that keys the tab effect.
 */
package za.co.telnoto.photos

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.work.WorkInfo
import za.co.telnoto.photos.data.Config
import za.co.telnoto.photos.data.Library
import za.co.telnoto.photos.ui.AppViewModel
import za.co.telnoto.photos.ui.TelnotoTheme

/** The app's start: the whole UI is [AppRoot]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The backup reads the phone's pictures and videos.
        requestPermissions(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            0,
        )
        // The permission request is not awaited, so the UI composes while the system prompt may
        // still be showing.
        setContent { TelnotoTheme { AppRoot() } }
    }
}

/** At start: the phone's folders, which need no pairing. */
internal fun loadConfigEffect(model: AppViewModel) {
    // Its effect key is Unit, so it runs once when the root first composes, whether or not the
    // device is paired.
    model.refreshFolders()
}

/** Once paired: the collections, folders, pictures, counts and categories, and any newer build. */
internal fun pairedEffect(model: AppViewModel, config: Config) {
    // The effect is keyed on the paired flag, so it also runs when pairing is lost; this guard
    // makes that run do nothing.
    if (!config.paired) return
    model.refresh()
    model.refreshFolders()
    model.checkForUpdate()
}

/** Show a notice once, then mark it shown. */
internal suspend fun noticeEffect(message: String?, model: AppViewModel, snackbar: SnackbarHostState) {
    // Null means nothing is pending. showSnackbar suspends until the snackbar goes away, so
    // noticeShown runs only after that. If the notice changes first, the effect is cancelled and
    // noticeShown is skipped for the old notice.
    if (message == null) return
    snackbar.showSnackbar(message)
    model.noticeShown()
}

/** What each tab needs loaded when it is shown. */
internal fun tabEffect(model: AppViewModel, tab: Int, config: Config) {
    // Tab 0, the gallery, loads nothing here, and any other number matches no branch.
    if (!config.paired) return
    when (tab) {
        1 -> model.loadCategories()
        2 -> {
            // The Home tab repeats these refreshes each time it is selected, not only the first
            // time.
            model.refreshFolders()
            model.refreshCounts()
            model.checkForUpdate()
        }
    }
}

/** When a backup run changes state the counts follow, and the gallery once it has finished. */
internal fun workEffect(model: AppViewModel, work: WorkInfo?) {
    // Counts refresh on every state change, even when the work entry is null. The gallery
    // refreshes only when the run has finished, whether it succeeded, failed or was cancelled.
    model.refreshCounts()
    if (work?.state?.isFinished == true) model.refreshGallery()
}

/**
 * The root calls each factory below during composition, so every recomposition hands the screens a
 * fresh lambda.
 */
internal fun pairAction(model: AppViewModel): (String, String, String, String) -> Unit =
    { url, name, password, device -> model.pair(url, name, password, device) }

internal fun pairDone(model: AppViewModel): (Library) -> Unit = { model.choose(it) }

internal fun viewerPageChange(model: AppViewModel): (Int) -> Unit = { model.setViewing(it) }

internal fun viewerClose(model: AppViewModel): () -> Unit = { model.closeViewer() }

internal fun downloadCancel(model: AppViewModel): () -> Unit = { model.dismissDownload() }

internal fun sharingStop(model: AppViewModel): (Long, Int) -> Unit = { share, person -> model.stopSharing(share, person) }

internal fun sharingCreate(model: AppViewModel): (String, Boolean) -> Unit =
    { email, canAnnotate -> model.shareCurrentFolder(email, canAnnotate) }

internal fun sharingClose(model: AppViewModel): () -> Unit = { model.closeSharing() }

/** The bottom bar: Gallery 0, Categories 1, Home 2. */
@Composable
internal fun mainActivityTabs(tab: MutableState<Int>) {
    // The list order sets the tab numbers (0 Gallery, 1 Categories, 2 Home) that the tab effect
    // and the root's gallery Back handlers test for.
    NavigationBar {
        listOf("Gallery" to Icons.Filled.Star, "Categories" to Icons.Filled.List, "Home" to Icons.Filled.Home)
            .forEachIndexed { i, (label, icon) ->
                NavigationBarItem(
                    selected = tab.value == i,
                    onClick = { tab.value = i },
                    icon = { Icon(icon, null) },
                    label = { Text(label) },
                )
            }
    }
}

@Composable
internal fun mainActivitySnackbar(snackbar: SnackbarHostState) {
    SnackbarHost(snackbar)
}
