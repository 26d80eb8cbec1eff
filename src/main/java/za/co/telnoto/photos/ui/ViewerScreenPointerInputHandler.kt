/*
 * Turns pinch and drag gestures into zoom and pan of a viewed image by writing the shared scale
 * and offset states. Each gesture tracks pointers until all lift, and only once it switches into
 * zoom mode does it change those states and consume moved pointers.
 */
package za.co.telnoto.photos.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged

internal class ViewerScreenPointerInputHandler(
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() { awaitEachGesture {
        // Starts even if another handler already consumed the down.
        awaitFirstDown(requireUnconsumed = false)
        // Sums each event's pan length, so back-and-forth motion still counts toward the slop.
        var pan    = 0f
        var isZoom = false
        do {
            val event      = awaitPointerEvent()
            val ptrCount   = event.changes.count { it.pressed }
            val zoomDelta  = event.calculateZoom()
            val panDelta   = event.calculatePan()
            pan += panDelta.getDistance()
            // Take over the gesture on multi-touch, or when panning a zoomed image beyond the touch slop
            if (ptrCount > 1 || scale.floatValue > 1.01f && pan > viewConfiguration.touchSlop) isZoom = true
            if (isZoom) {
                scale.floatValue = (scale.floatValue * zoomDelta).coerceIn(1f, 6f)
                // Half the overflow: width 1000 at scale 3 lets x range from -1000 to 1000.
                val hw = size.width  * (scale.floatValue - 1f) / 2f
                val hh = size.height * (scale.floatValue - 1f) / 2f
                // Near scale 1 the offset resets to zero, recentering the image.
                offset.value = if (scale.floatValue <= 1.01f) { Offset.Zero } else { val cur = offset.value; Offset((cur.x + panDelta.x).coerceIn(-hw, hw), (cur.y + panDelta.y).coerceIn(-hh, hh)) }
                event.changes.forEach { if (it.positionChanged()) it.consume() }
            }
        } while (event.changes.any { it.pressed })
    } }
}
