/*
 * Exercises first launch and pairing through the pairing screen, the refusals it reports, and a
 * notice shown once as a snackbar. A successful pairing is checked in SettingsStore and again
 * after a restart.
 */
package za.co.telnoto.photos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import za.co.telnoto.photos.data.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** Jobs 1, 2 and 15: the start, pairing, and one-off notices. */
class ShellTest : AppTest() {

    /**
     * Fills the three fields and taps Pair; the address defaults to the running server's.
     */
    private fun pairThroughScreen(user: String, password: String, address: String = server.url) {
        type("Server address", address)
        type("Name", user)
        type("Password", password)
        tap("Pair")
    }

    @Test
    fun pairingPicksACollectionAndSurvivesARestart() {
        startServer()
        launch()
        waitUntil("pairing screen") { has("Pair with your photo archive") }
        pairThroughScreen("ann", "secret")
        waitUntil("collections") { has("Holiday") }
        screenshot("pair-choose")
        // Choosing a collection finishes pairing and saves its name and the server address.
        tap("Family")
        waitUntil("tabs") { has("Categories") && has("Home") }
        val saved = runBlocking { SettingsStore(app).config.first() }
        assertEquals("Family", saved.libraryName)
        assertEquals(server.url, saved.baseUrl)

        restart()
        waitUntil("tabs after restart") { has("Categories") }
        assertFalse(has("Pair with your photo archive"))
    }

    @Test
    fun refusalsAreToldInWords() {
        startServer()
        launch()
        waitUntil("pairing screen") { has("Pair") }
        pairThroughScreen("ann", "wrong")
        waitUntil("wrong password") { has("That name and password do not match.") }
        pairThroughScreen("cleo", "pw")
        // Only the start is checked, since the message goes on past this sentence.
        waitUntil("no collection") { hasPrefix("Your account has no collection that accepts uploads.") }
        pairThroughScreen("ann", "secret", address = "  ")
        waitUntil("blank address") { has("Could not reach the archive. Check the address and that you are online.") }
    }

    @Test
    fun aNoticeShowsOnceAsASnackbar() {
        startServer()
        launchOnTab("Categories")
        // A blank name reaches the server, which refuses it.
        tap("Create")
        waitUntil("notice") { has("Give it a name first.") }
        // The snackbar times out on the wall clock.
        waitUntil("notice gone") { !has("Give it a name first.") }
        // Fifty more steps run the main looper for another 1,000 ms (50 × 20 ms), so the notice
        // would show again if it were shown more than once.
        repeat(50) { step() }
        assertFalse(has("Give it a name first."))
        assertTrue(has("Categories"))
    }
}
