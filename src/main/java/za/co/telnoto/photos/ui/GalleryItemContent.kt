/*
 * Renders one square cell of a lazy photo grid for the asset at a given index: it draws the
 * cropped thumbnail, then the video, favourite and selection badges, and it routes tap and
 * long-press gestures to the callbacks passed in. The grid calls the instance like a function for
 * each item, while the asset list, shared GalleryState and image loader are held once for every
 * cell. Selection membership and selection mode are read from GalleryState on each composition.
 * The cell never changes that state itself; it only calls onToggleSelected with a uid or onOpen
 * with an index.
 */
package za.co.telnoto.photos.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import za.co.telnoto.photos.data.Asset

/**
 * The overlaid glyph stack for one cell: video duration pill, favourite star,
 * selection wash + check, and the tap (open / toggle) & long-press (select)
 * gestures.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class GalleryItemContent(
        private val assets: List<Asset>,
        private val state: GalleryState,
        private val onToggleSelected: (Long) -> Unit,
        private val onOpen: (Int) -> Unit,
        private val imageLoader: ImageLoader,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must be a valid position in assets, or the list lookup throws
        // IndexOutOfBoundsException.
        val asset = assets[index]
        // Composition locals can only be read in composable scope, so haptics is captured here for
        // the click lambdas to use later.
        val haptics = LocalHapticFeedback.current
        // This uses the same uid that both gestures pass to onToggleSelected, so the check appears
        // or disappears on the next composition after selected changes.
        val picked = asset.uid in state.selected
        // A long press always toggles selection after a haptic pulse, even outside selection mode.
        // A tap toggles only while state.selecting is true, and otherwise calls onOpen with the
        // grid index rather than the uid. aspectRatio(1f) keeps the cell square at whatever width
        // the grid gives it.
        Box(
                modifier =
                        Modifier.aspectRatio(1f)
                                .background(MaterialTheme.colorScheme.surface)
                                .combinedClickable(
                                        onLongClick = {
                                            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                            onToggleSelected(asset.uid)
                                        },
                                        onClick = {
                                            if (state.selecting) onToggleSelected(asset.uid) else onOpen(index)
                                        }
                                ),
                contentAlignment = Alignment.TopStart,
        ) {
            val context = LocalContext.current
            // thumbS serves as both the data and the memory cache key, so cells with the same
            // thumbnail share one cached image. The description falls back to fileName when
            // caption is null.
            AsyncImage(
                    model =
                            ImageRequest.Builder(context)
                                    .data(asset.thumbS)
                                    .memoryCacheKey(asset.thumbS)
                                    .crossfade(180)
                                    .build(),
                    contentDescription = asset.caption ?: asset.fileName,
                    imageLoader = imageLoader,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
            )
            if (asset.isVideo) {
                Row(
                        modifier =
                                Modifier.align(Alignment.BottomStart)
                                        .padding(4.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                            Icons.Filled.PlayArrow,
                            null,
                            modifier = Modifier.padding(end = 2.dp),
                            tint = Color.White
                    )
                    // Minutes are not capped at 59, and the seconds are zero-padded with
                    // sub-second remainders truncated. For example, 125000 ms gives 2:05 and
                    // 3725000 ms gives 62:05.
                    Text(
                            "${asset.durationMs / 60_000}:${"%02d".format(asset.durationMs / 1000 % 60)}",
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium,
                    )
                }
            }
            // The star sits top-end so it never overlaps the selection check at top-start.
            if (asset.isFavourite) {
                Icon(
                        Icons.Filled.Star,
                        null,
                        Modifier.align(Alignment.TopEnd).padding(4.dp),
                        tint = Color(0xFFB8892F),
                )
            }
            // Box children draw in order, so the translucent black wash covers the thumbnail and
            // badges, and the check drawn after it stays on top.
            if (picked) {
                Box(modifier = Modifier.fillMaxSize().background(Color(0x66000000)))
                // clip then background puts a white disc behind the tinted glyph so it stays
                // readable on the dark wash.
                Icon(
                        Icons.Filled.CheckCircle,
                        contentDescription = "Picked",
                        modifier =
                                Modifier.align(Alignment.TopStart)
                                        .padding(4.dp)
                                        .clip(CircleShape)
                                        .background(Color.White),
                        tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
