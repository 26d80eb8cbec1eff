/*
 * Exercises the full-screen viewer from the grid, using the `AppTest` helpers to seed picture
 * files under `archive`, drive the screens and wait on model state or shown text. The first test
 * covers swiping and loading more pictures. The second covers the bin and restoring from it. The
 * third covers a picture's categories kept on the test server, and the last checks the player's
 * source and token.
 */
package za.co.telnoto.photos

import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import java.io.File
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 4, 5 and 8: the full-screen viewer, the bin, and a picture's categories. */
class ViewerTest : AppTest() {
    @Test
    fun swipesLoadsMoreAndReturnsToTheSamePicture() {
        // Each file is dated one minute after the one before, so p129 is the newest. The test
        // relies on newest-first order: index 2 is p127 and index 3 is p126.
        repeat(130) { picture(File(archive, "family/Trip/p%03d.jpg".format(it))).setLastModified(1_600_000_000_000L + it * 60_000L) }
        openFolder("Trip")
        // Only the first 120 of the 130 pictures load at first, p129 down to p010, so p127 is in
        // the first page.
        waitUntil("first page") { shown().size == 120 && has("p127.jpg") }
        tap("p127.jpg")
        waitUntil("viewer") { model.gallery.value.viewing == 2 && has("Info") }
        swipeLeft("Info")
        waitUntil("next picture") { model.gallery.value.viewing == 3 && has("p126.jpg") }

        back()
        // Index 114 is p015, five from the end of the first page, so swiping from it has to load
        // the last ten.
        model.openViewer(114)
        waitUntil("near the end") { has("p015.jpg") && has("Info") }
        swipeLeft("Info")
        waitUntil("more loaded") { shown().size == 130 }
        back()
        // Back from index 115 (p014) returns to the grid with p014 on screen. The scroll request
        // must be cleared after use.
        waitUntil("grid") { model.gallery.value.viewing < 0 && has("p014.jpg") }
        assertEquals(null, model.gallery.value.scrollTo)
    }

    @Test
    fun binAndRestore() {
        picture(File(archive, "family/2021/a.jpg")); picture(File(archive, "family/2021/b.jpg"))
        openFolder("2021")
        waitUntil("pictures") { shown().size == 2 && has("a.jpg") }
        tap("a.jpg")
        waitUntil("viewer") { has("Info") }
        tap("Bin")
        // Binning in the viewer removes the picture from the folder's grid.
        waitUntil("gone from the grid") { shown() == listOf("b.jpg") }
        back()
        // Outside the viewer, "Bin" opens the bin listing instead of binning a picture.
        tap("Bin")
        waitUntil("in the bin") { shown() == listOf("a.jpg") }
        tap("a.jpg")
        tap("Restore")
        // Restoring the only binned picture empties the bin and closes the viewer.
        waitUntil("left the bin") { shown().isEmpty() && model.gallery.value.viewing < 0 && has("All") }
        tap("All")
        waitUntil("back in the grid") { shown().sorted() == listOf("a.jpg", "b.jpg") }
    }

    @Test
    fun categoriesSheetTicksTogglesAndReverts() {
        picture(File(archive, "family/2021/a.jpg"))
        startServer()
        val ann = apiAs("ann", "secret")
        // Ann's library holds just a.jpg, so the first asset is its uid. Only "Kept" holds it at
        // the start.
        val uid = ann.assets(10, 0).assets.first().uid
        val kept = ann.createAlbum("Kept")
        val doomed = ann.createAlbum("Doomed")
        ann.createAlbum("Other")
        ann.addToAlbum(kept.uid, listOf(uid))
        pairAs()
        launch()
        waitUntil("collections") { has("Family") }
        tap("Family"); waitUntil("2021") { has("2021") }; tap("2021")
        waitUntil("picture") { has("a.jpg") }
        tap("Categories")   // the categories list, so the sheet knows the editable ones
        tap("Gallery")
        waitUntil("picture") { has("a.jpg") }
        tap("a.jpg")
        waitUntil("viewer") { has("Info") }
        tap("Categories")
        // Ticks come from the server's albums for this asset, so "Kept" is ticked and "Other" is
        // not.
        waitUntil("ticks from the server") { has("Other") && ticked("Kept") }
        assertFalse(ticked("Other"))

        tap("Other")
        waitUntil("added on the server") { ann.assetAlbums(uid).any { it.name == "Other" } }
        tap("Kept")
        waitUntil("removed on the server") { ann.assetAlbums(uid).none { it.name == "Kept" } }

        // "Doomed" is deleted on the server behind the app's back. Tapping it must fail, show the
        // notice and leave it unticked.
        ann.deleteAlbum(doomed.uid)
        tap("Doomed")
        // The viewer covers the snackbar: the notice waits for it to close.
        waitUntil("told, tick back") { model.notice.value == "That category is no longer there." && !ticked("Doomed") }

        // Adding a new category also files the open picture under it.
        type("New category", "Fresh")
        tap("Add")
        waitUntil("new one holds it") { ann.assetAlbums(uid).any { it.name == "Fresh" } }
    }

    @Test
    fun aVideoPlaysTheServersFileWithTheToken() {
        File(archive, "family/clips/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4000) { it.toByte() }) }
        openFolder("clips")
        waitUntil("video") { has("clip.mp4") }
        tap("clip.mp4")
        // Walks the view tree depth-first and collects every PlayerView.
        fun players(v: View): List<PlayerView> = when (v) {
            is PlayerView -> listOf(v)
            is ViewGroup -> (0 until v.childCount).flatMap { players(v.getChildAt(it)) }
            else -> emptyList()
        }
        waitUntil("player") { players(activity!!.get().window.decorView).isNotEmpty() }
        val player = players(activity!!.get().window.decorView).single().player!!
        val url = player.currentMediaItem!!.localConfiguration!!.uri.toString()
        val asset = model.gallery.value.assets.single()
        // The player streams the asset's own source from the test server rather than a local copy.
        assertEquals(asset.playSrc, url)
        assertTrue(url.startsWith(server.url + "/"))
        // The player's client carries the token the server asks for.
        val client = model.playerClient(model.config.value)
        client.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
    }
}
