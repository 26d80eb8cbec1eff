/*
 * Exercises sharing an open folder with another account, from the folder's Share sheet through to
 * what that account sees. start() seeds one picture in each collection and opens the app as ann.
 * Each refusal is checked by the words the sheet shows.
 */
package za.co.telnoto.photos

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 10: sharing the open folder with another account. */
class SharingTest : AppTest() {

    /**
     * Opens a collection, then one of its folders, then the share sheet for that folder.
     */
    private fun openSheet(collection: String, folder: String) {
        tap(collection); waitUntil(folder) { has(folder) }
        tap(folder)
        waitUntil("share button") { has("Share") }
        tap("Share")
        waitUntil("sheet") { has("Share \"$folder\"") }
    }

    private fun share(email: String) {
        type("Their email address", email)
        // The sheet's button is also labelled Share; node() takes the newest match, so this tap
        // lands in the sheet.
        tap("Share")
    }

    private fun start() {
        picture(File(archive, "family/2021/a.jpg"))
        picture(File(archive, "holiday/Beach/b.jpg"))
        startServer()
        pairAs()
        launch()
        waitUntil("collections") { has("Family") && has("Holiday") }
    }

    @Test
    fun shareSeeAndStop() {
        start()
        openSheet("Family", "2021")
        share("bob@example.com")
        waitUntil("shared by me") { has("Bob · view only") }
        val bob = apiAs("bob", "hunter2")
        // Bob's view of shares with him is checked through his own Api, not the screen.
        assertTrue(bob.shares().withMe.any { it.name == "2021" && it.by == "Ann" })
        screenshot("sharing")

        tap("Stop")
        waitUntil("stopped") { !has("Bob · view only") }
        assertTrue(bob.shares().withMe.isEmpty())

        // The sheet stays open after Stop, so further addresses can be tried in turn.
        share("nobody@example.com")
        waitUntil("unknown") { has("Nobody here uses that address. Ask them to create an account first.") }
        share("ann@example.com")
        waitUntil("own address") { has("You already have that one.") }
    }

    @Test
    fun aFolderThatIsNotOnesOwnIsRefused() {
        start()
        openSheet("Holiday", "Beach")
        share("bob@example.com")
        waitUntil("not hers") { has("That is not yours to share.") }
    }
}
