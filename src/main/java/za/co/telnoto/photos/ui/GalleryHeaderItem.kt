/*
 * Draws the gallery's header row from a GalleryState: a left area that shows where the user is
 * and, when going up is possible, a back arrow and tap target, followed by optional Download and
 * Share buttons. GalleryHeader takes its arguments, builds a GalleryHeaderItem from them and
 * invokes it at once, so every input comes in through the constructor and each call draws with a
 * new instance.
 */
package za.co.telnoto.photos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class GalleryHeaderItem(
    private val state: GalleryState,
    private val onUp: () -> Unit,
    private val onDownloadAlbum: () -> Unit,
    private val total: Int,
    private val onShare: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope) {
        // Header row: back button · title · optional Download/Share actions.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The left area takes the remaining width through weight(1f), which pushes the buttons
            // to the end of the row, and it is clickable and calls onUp only when state.canGoUp is
            // true.
            Row(
                modifier = if (state.canGoUp) Modifier.weight(1f).clickable { onUp() } else Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (state.canGoUp) {
                    Icon(
                        Icons.Filled.ArrowBack,
                        "Back",
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                Column {
                    // Inside an album, the album name is shown above a fixed "Category" label
                    // instead of the crumb trail.
                    if (state.inAlbum) {
                        Text(state.albumName, fontWeight = FontWeight.Medium)
                        Text("Category", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        // Outside an album, the last crumb is the title and the trail is the
                        // library name followed by every crumb before the last; for example,
                        // libraryName "Photos" with crumbs [a, b] gives the title "b" above the
                        // trail "Photos / a", and empty crumbs give "Photos" for both.
                        val current = if (state.crumbs.isEmpty()) state.libraryName else state.crumbs.last()
                        Text(current, fontWeight = FontWeight.Medium)
                        val trail = (listOf(state.libraryName) + state.crumbs.dropLast(1)).joinToString(" / ")
                        Text(trail, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            if (state.inAlbum) {
                // The button is disabled when total is zero or less, so an empty album offers no
                // download.
                TextButton(onClick = onDownloadAlbum, enabled = total > 0) { Text("Download") }
            }
            // Share appears whenever path has a non-whitespace character, whether or not inAlbum
            // is set.
            if (state.path.isNotBlank()) {
                TextButton(onClick = onShare) { Text("Share") }
            }
        }
    }
}

/** The gallery's header row, for the grid's first item. */
@Composable
internal fun LazyGridItemScope.GalleryHeader(
    state: GalleryState,
    onUp: () -> Unit,
    onDownloadAlbum: () -> Unit,
    total: Int,
    onShare: () -> Unit,
) = GalleryHeaderItem(state, onUp, onDownloadAlbum, total, onShare)(this)
