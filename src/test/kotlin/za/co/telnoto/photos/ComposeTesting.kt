package za.co.telnoto.photos

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Choreographer
import android.view.View
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Compose ui-test is not served here: these find nodes in the semantics tree and act on them. */
val roots = mutableListOf<ViewRootForTest>()

/** The newest touch sent: compose drops touches older than the last it saw, across tests too. */
private var touchedAt = 0L

@OptIn(InternalComposeUiApi::class)
fun trackRoots() {
    roots.clear()
    ViewRootForTest.onViewCreatedCallback = { roots += it }
    // Compose keeps the first test's Choreographer, which the host replaces for each test: each
    // window's recomposer is given the frames of the current one instead.
    // A frame every 16 ms of the host's clock, so endless animations (a busy indicator) leave room.
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    WindowRecomposerPolicy.setFactory { view ->
        view.createLifecycleAwareWindowRecomposer(Dispatchers.Main + AndroidUiFrameClock(Choreographer.getInstance()))
    }
    // The host's clock starts again with each test.
    val behind = touchedAt - SystemClock.uptimeMillis()
    if (behind >= 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind + 1))
}

/** Runs the main looper a little, letting real background work (network, disk) finish meanwhile. */
fun step() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    // The host draws no frames, so layout is asked for as compose's own test rule does.
    roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    Thread.sleep(10)
}

fun waitUntil(what: String, timeoutMs: Long = 15_000, check: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!check()) {
        if (System.currentTimeMillis() > end) error("timed out waiting for $what; screen: ${texts()}")
        step()
    }
}

/** A node, with the window it is in. */
class Found(val root: ViewRootForTest, val node: SemanticsNode) {
    val texts get() = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}

/** Every node of every window still attached, the newest window last. */
fun nodes(): List<Found> {
    val out = mutableListOf<Found>()
    roots.filter { it.view.isAttachedToWindow }.forEach { root ->
        fun walk(n: SemanticsNode) { out += Found(root, n); n.children.forEach(::walk) }
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
    }
    return out
}

fun texts(): List<String> = nodes().flatMap { it.texts }

fun has(text: String) = texts().any { it == text }

fun hasPrefix(prefix: String) = texts().any { it.startsWith(prefix) }

/** The newest node showing [text], once it shows. */
fun node(text: String): Found {
    waitUntil("'$text'", 5_000) { has(text) }
    return nodes().last { text in it.texts }
}

/** A real tap, DOWN and UP at the node's centre, through its window's touch dispatch. */
fun tap(text: String, holdMs: Long = 50) = tapAt(node(text), holdMs)

fun tapAt(f: Found, holdMs: Long = 50) {
    val c = f.node.boundsInRoot.center
    // Scrolled out of sight, or under a bar: its own click action stands in.
    if (f.node.boundsInRoot.height < f.node.size.height - 1 || c.y > f.root.view.height) return clickNode(f.node)
    val t = SystemClock.uptimeMillis()
    for ((action, dt) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to holdMs)) {
        if (dt > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(dt))
        val e = MotionEvent.obtain(t, t + dt, action, c.x, c.y, 0)
        f.root.view.dispatchTouchEvent(e)
        e.recycle()
    }
    touchedAt = t + holdMs
    step()
}

/** A node scrolled out of the window cannot be tapped: its own click action stands in. */
fun click(text: String) = clickNode(node(text).node)

private fun clickNode(n: SemanticsNode) {
    generateSequence(n) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        .config[SemanticsActions.OnClick].action!!.invoke()
    step()
}

/** Type into the text field labelled [label]. */
fun type(label: String, value: String) {
    val field = generateSequence(node(label).node) { it.parent }.first { it.config.getOrNull(SemanticsActions.SetText) != null }
    field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
    step()
}

fun View.saveScreenshot(file: File) {
    val bmp = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888)
    draw(android.graphics.Canvas(bmp))
    file.parentFile?.mkdirs()
    file.outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
}

/** Scroll the list or grid that holds [text] as far down as it goes, as a fling to the end would. */
fun scrollToEnd(text: String) {
    val list = generateSequence(node(text).node) { it.parent }.first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
    list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 1_000_000f)
    step()
}

/** A finger dragged from the right of [text]'s window to the left, as a swipe to the next page. */
fun swipeLeft(text: String) {
    val f = node(text)
    val w = f.root.view.width.toFloat()
    val y = f.root.view.height / 2f
    val t = SystemClock.uptimeMillis()
    val points = (0..10).map { w * 0.8f - it * w * 0.06f }
    points.forEachIndexed { i, x ->
        val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; points.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
        val e = MotionEvent.obtain(t, t + i * 16L, action, x, y, 0)
        f.root.view.dispatchTouchEvent(e)
        e.recycle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }
    touchedAt = t + points.size * 16L
    repeat(40) { step() }
}

/** Whether the row that holds [text] is ticked. */
fun ticked(text: String): Boolean = generateSequence(node(text).node) { it.parent }
    .firstNotNullOf { it.config.getOrNull(SemanticsProperties.ToggleableState) } == androidx.compose.ui.state.ToggleableState.On

/** Tap the [label] that stands in the same row as [anchor]. */
fun tapBeside(anchor: String, label: String) {
    val f = node(anchor)
    val row = generateSequence(f.node) { it.parent }.first { r -> r.children.any { c -> c.texts(label) } }
    tapAt(Found(f.root, row.children.first { it.texts(label) }))
}

private fun SemanticsNode.texts(label: String): Boolean {
    fun walk(n: SemanticsNode): Boolean = n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
        n.children.any(::walk)
    return walk(this)
}
