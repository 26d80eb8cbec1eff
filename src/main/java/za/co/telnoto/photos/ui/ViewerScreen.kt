/*
 * Shows a full-screen pager over an asset list that the caller may grow while it is open. Page
 * changes go to onPageChanged, and nearing the end asks onNeedMore for more. Pictures are drawn by
 * Coil with a zoom state per asset uid. A video gets an ExoPlayer, built on the given
 * OkHttpClient, only while its page is current. The overlay acts on the current page: info, a
 * categories sheet loaded through onLoadAlbumsFor and ticked from memberOf, and bin or restore.
 */
package za.co.telnoto.photos.ui

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil.ImageLoader
import coil.compose.AsyncImage
import okhttp3.OkHttpClient
import za.co.telnoto.photos.data.Album
import za.co.telnoto.photos.data.AlbumRef
import za.co.telnoto.photos.data.Asset

/** Full-screen pictures and videos, swiped one by one, with their details and categories. */
@OptIn(markerClass = [UnstableApi::class])
@kotlin.OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ViewerScreen(
    assets: List<Asset>,
    initialIndex: Int,
    imageLoader: ImageLoader,
    playerClient: OkHttpClient,
    onNeedMore: () -> Unit,
    onPageChanged: (Int) -> Unit,
    onClose: () -> Unit,
    editable: List<Album>,
    memberOf: Map<Long, List<AlbumRef>>,
    lastAlbumUid: Long,
    onLoadAlbumsFor: (Long) -> Unit,
    onToggleAlbum: (Long, Album) -> Unit,
    onAddToNewAlbum: (Long, String) -> Unit,
    inBin: Boolean,
    onSetDeleted: (uid: Long, deleted: Boolean) -> Unit,
) {
    // The page count lambda reads assets.size each time, so a longer list adds pages without
    // making a new pager.
    val pager = rememberPagerState(initialIndex) { assets.size }
    // The collector below runs for the pager's whole life. These wrappers let it read the latest
    // list and callback rather than those from the first composition, so the near-end check sees
    // the grown size.
    val current by rememberUpdatedState(assets)
    val needMore by rememberUpdatedState(onNeedMore)
    // This holds the uid of the asset whose categories sheet is open, or null when closed. It is
    // kept by uid, so the sheet stays with that asset if paging moves on.
    var sheetFor by remember { mutableStateOf<Long?>(null) }
    var showInfo by remember { mutableStateOf(false) }
    LaunchedEffect(pager) {
        // The flow emits the starting page and then each change. With 40 assets, any page from 35
        // on calls needMore, and it does so again on every later page change, so onNeedMore can
        // receive repeated calls.
        snapshotFlow { pager.currentPage }.collect { page ->
            onPageChanged(page)
            // Five from the end, the next page of the grid is fetched.
            if (page >= current.size - 5) needMore()
        }
    }
    // The last picture moved to or from the bin leaves nothing to show.
    LaunchedEffect(assets.isEmpty()) { if (assets.isEmpty()) onClose() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(pager, Modifier.fillMaxSize()) { page ->
            val asset = assets[page]
            if (asset.isVideo) {
                // Only the current page builds a player; neighbouring pages the pager composes
                // stay empty. So at most one video is prepared, and paging away disposes it.
                if (page == pager.currentPage) VideoPage(asset.playSrc, playerClient)
            } else {
                // The zoom state is keyed on uid, so it resets when a different asset fills this
                // page slot, for example after an earlier one is binned.
                val scale = remember(asset.uid) { mutableFloatStateOf(1f) }
                val offset = remember(asset.uid) { mutableStateOf(Offset.Zero) }
                // The pointer handler is given the same scale and offset states that the graphics
                // layer reads. Whatever it writes to them is applied as scale and translation.
                AsyncImage(
                    model = asset.thumbM,
                    contentDescription = asset.caption ?: asset.fileName,
                    imageLoader = imageLoader,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                        .pointerInput(Unit, ViewerScreenPointerInputHandler(scale, offset))
                        .graphicsLayer(
                            scaleX = scale.floatValue, scaleY = scale.floatValue,
                            translationX = offset.value.x, translationY = offset.value.y,
                        ),
                )
            }
        }
        // The current page can point past the end for a moment after the list shrinks. In that
        // case the overlay is hidden rather than failing.
        val asset = assets.getOrNull(pager.currentPage)
        if (asset != null) {
            Column(Modifier.fillMaxWidth().background(Color(0x99000000))) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onClose) { Icon(Icons.Filled.Close, "Close", tint = Color.White) }
                    Text(asset.fileName, Modifier.weight(1f), color = Color.White, maxLines = 1)
                    TextButton(onClick = { showInfo = !showInfo }) { Text("Info") }
                    // Albums are requested before the sheet opens. Until memberOf holds this uid,
                    // nothing is ticked.
                    TextButton(onClick = { onLoadAlbumsFor(asset.uid); sheetFor = asset.uid }) { Text("Categories") }
                    // One button serves both ways: in the bin it sends false to restore, and
                    // elsewhere it sends true.
                    TextButton(onClick = { onSetDeleted(asset.uid, !inBin) }) { Text(if (inBin) "Restore" else "Bin") }
                }
                if (showInfo) {
                    // listOfNotNull drops missing details. The effective date is preferred over
                    // the capture date. The dimensions and size line is always present.
                    listOfNotNull(
                        asset.effectiveDate ?: asset.capturedOn, asset.camera, asset.place,
                        "${asset.width} × ${asset.height} · ${sizeText(asset.byteSize)}",
                    ).forEach { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = Color.White) }
                }
            }
        }
    }

    // The new-category name is remembered inside this block, so it starts empty each time the
    // sheet opens.
    sheetFor?.let { uid ->
        var name by remember { mutableStateOf("") }
        val held = memberOf[uid].orEmpty()
        ModalBottomSheet(onDismissRequest = { sheetFor = null }) {
            // Sorting on a Boolean puts true after false, so descending order brings the last-used
            // album to the top. The sort is stable, so the rest keep their order.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                // The category used last comes first.
                editable.sortedByDescending { it.uid == lastAlbumUid }.forEach { album ->
                    val ticked = held.any { it.uid == album.uid }
                    Row(
                        Modifier.fillMaxWidth().toggleable(ticked) { onToggleAlbum(uid, album) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(ticked, null)
                        Text(album.name)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = { Text("New category") },
                        singleLine = true)
                    // The name is sent as typed, even if blank, and the field is then cleared for
                    // the next one.
                    TextButton(onClick = { onAddToNewAlbum(uid, name); name = "" }) { Text("Add") }
                }
            }
        }
    }
}

/** A video played by media3, fetched through the client that carries the token. */
@OptIn(markerClass = [UnstableApi::class])
@Composable
private fun VideoPage(url: String, client: OkHttpClient) {
    val context = LocalContext.current
    // A new player is built whenever the url changes.
    val player = remember(url) {
        // Media requests go through the given OkHttpClient rather than a default client.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(OkHttpDataSource.Factory(client)))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(url))
                playWhenReady = true
                // prepare follows setMediaItem so the item is loaded, and playWhenReady starts it
                // as soon as it can play.
                prepare()
            }
    }
    // The player is keyed like the remember above, so the old player is released when the page
    // leaves composition or a new player replaces it.
    DisposableEffect(player) { onDispose { player.release() } }
    // The factory runs once, when the view is created, and hands the view the player built at that
    // moment.
    AndroidView({ PlayerView(it).apply { this.player = player } }, Modifier.fillMaxSize())
}
