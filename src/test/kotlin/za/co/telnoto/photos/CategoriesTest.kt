/*
 * Exercises the Categories tab through its UI and checks each change against the server as ann or
 * bob sees it. start() seeds two family pictures, has the server hold a read-only "Shared" album
 * of bob's, and has ann put every asset into a new "Trips" album before opening the tab. Downloads
 * go through a shadowed DownloadManager, whose recorded request the test inspects and then replays
 * itself.
 */
package za.co.telnoto.photos

import android.app.DownloadManager
import java.io.File
import java.util.zip.ZipInputStream
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.DownloadManagerStub

/** Jobs 7 and 9: the categories tab, and downloading a category as a zip. */
@Config(shadows = [DownloadManagerStub::class])
class CategoriesTest : AppTest() {
    private fun start(vararg settings: Pair<String, String>) {
        picture(File(archive, "family/2021/a.jpg")); picture(File(archive, "family/2021/b.jpg"))
        // Extra settings follow the Shared album's, so a test can add server options such as
        // zipBusy.
        startServer("album.1" to "Shared|bob", *settings)
        val ann = apiAs("ann", "secret")
        val trips = ann.createAlbum("Trips")
        // Up to 10 assets from offset 0 covers both seeded pictures, so Trips shows "2 pictures".
        ann.addToAlbum(trips.uid, ann.assets(10, 0).assets.map { it.uid })
        launchOnTab("Categories")
        waitUntil("list") { has("Trips") && has("Shared") }
    }

    @Test
    fun listCreateRenameDeleteOpenAndBack() {
        start()
        val ann = apiAs("ann", "secret")
        assertTrue(has("2 pictures · mine"))
        assertTrue(has("0 pictures · shared · read only"))
        screenshot("categories")

        type("New category", "Pets")
        tap("Create")
        // Each step waits for both the screen and the server, so the next step starts from state
        // they agree on.
        waitUntil("created") { has("Pets") && ann.albums().any { it.name == "Pets" } }

        tapBeside("Pets", "Rename")
        type("Name", "Dogs")
        tap("Save")
        waitUntil("renamed") { has("Dogs") && ann.albums().none { it.name == "Pets" } }

        tapBeside("Dogs", "Delete")
        tap("Delete it")
        waitUntil("deleted") { !has("Dogs") && ann.albums().none { it.name == "Dogs" } }

        tap("Trips")
        waitUntil("album in the gallery") { model.gallery.value.assets.size == 2 && has("Category") }
        activity!!.get().onBackPressedDispatcher.onBackPressed()
        // Back leaves the opened album, so the gallery is no longer in an album and the list shows
        // again.
        waitUntil("back at the list") { has("New category") && !model.gallery.value.inAlbum }
    }

    @Test
    fun readOnlyCannotBeChanged() {
        start()
        val shared = model.categories.value.items.first { it.name == "Shared" }
        assertFalse(shared.canEdit)
        // Its row offers no change, and the server refuses one all the same.
        model.renameCategory(shared, "Mine now")
        waitUntil("refused") { has("You cannot change that one.") }
        assertTrue(apiAs("bob", "hunter2").albums().any { it.name == "Shared" })
    }

    @Test
    fun downloadHandsTheZipToTheDownloadManagerWithTheToken() {
        start()
        tapBeside("Trips", "Download")
        waitUntil("offer") { has("Download \"Trips\"?") }
        // Only the prefix is checked, since the rest of that line is not fixed here.
        assertTrue(hasPrefix("2 pictures, "))
        tap("Download")
        waitUntil("told") { has("Downloading \"Trips\" to your Downloads folder.") }
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Request 0 is the first, and here the only, request enqueued.
        val request = shadowOf(manager.getRequest(0))
        val trips = model.categories.value.items.first { it.name == "Trips" }
        assertEquals("${server.url}/api/albums/${trips.uid}/zip", request.uri.toString())
        val auth = request.requestHeaders.single { it.first == "Authorization" }.second
        assertEquals("Bearer ${model.config.value.token}", auth)
        val zip = okhttp3.OkHttpClient().newCall(Request.Builder().url(request.uri.toString()).header("Authorization", auth).build())
            .execute().use { r -> ZipInputStream(r.body!!.byteStream()).use { z -> generateSequence { z.nextEntry?.name }.toList() } }
        assertEquals(listOf("a.jpg", "b.jpg"), zip.sorted())
    }

    @Test
    fun aBusyArchiveIsTold() {
        start("zipBusy" to "true")
        tapBeside("Trips", "Download")
        waitUntil("offer") { has("Download \"Trips\"?") }
        tap("Download")
        waitUntil("busy") { has("The archive is busy making other downloads. Please try again in a minute or two.") }
    }
}
