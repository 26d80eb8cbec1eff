// The README's start of the app: MainActivity launched under Robolectric (the host here) against
// the stand-in archive server and media store, with what the screen shows printed and saved to
// target/screenshots/start.png. Not a test: surefire runs it only when named (-Dtest=StartApp).
package stubs

import java.io.File
import java.util.Properties
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import za.co.telnoto.photos.MainActivity
import za.co.telnoto.photos.has
import za.co.telnoto.photos.saveScreenshot
import za.co.telnoto.photos.tap
import za.co.telnoto.photos.texts
import za.co.telnoto.photos.trackRoots
import za.co.telnoto.photos.type
import za.co.telnoto.photos.waitUntil

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DownloadManagerStub::class])
class StartApp {
    @Test
    fun start() {
        val settings = Properties().apply { File(System.getProperty("settings", "stubs/archive.properties")).reader().use { load(it) } }
        val server = ArchiveServer(settings).start()
        MediaStoreStub.install(File(System.getProperty("phone", "stubs/phone")))
        // On a phone, WorkManager starts itself from the merged manifest; this build merges none.
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext())
        trackRoots()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("archive server: ${server.url}")
        // -Dpair=name:password pairs through the screen and picks the first collection.
        System.getProperty("pair")?.let { pair ->
            waitUntil("pairing screen") { has("Pair") }
            type("Server address", server.url)
            type("Name", pair.substringBefore(':'))
            type("Password", pair.substringAfter(':'))
            tap("Pair")
            waitUntil("collections") { texts().any { it.startsWith("Hello ") } }
            tap(texts().first { it !in listOf("Pair with your photo archive") && !it.startsWith("Hello ") })
            waitUntil("tabs") { has("Home") }
        }
        repeat(50) { za.co.telnoto.photos.step() }
        activity.window.decorView.saveScreenshot(File("target/screenshots/start.png"))
        println("screen: ${texts()}")
        server.stop()
    }
}
