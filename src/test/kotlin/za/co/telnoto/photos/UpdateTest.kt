package za.co.telnoto.photos

import android.content.Intent
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 13: a newer build found on the server is downloaded and handed to the installer. */
class UpdateTest : AppTest() {
    @Test
    fun aNewerBuildIsDownloadedAndHandedToTheInstaller() {
        val apk = File(archive.parentFile, "photos-2.apk").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300_000) { (it % 251).toByte() }) }
        startServer("appBuild" to "${apk.path}|2|2.0")
        launchOnTab("Home")
        waitUntil("offered") { has("Version 2.0 is available") }
        // Each effect that shows the tab asks again; a user taps after they have answered.
        repeat(100) { step() }
        click("Install update")
        var intent: Intent? = null
        waitUntil("installer started") {
            intent = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            intent != null
        }
        assertEquals("application/vnd.android.package-archive", intent!!.type)
        val bytes = app.contentResolver.openInputStream(intent!!.data!!)!!.use { it.readBytes() }
        assertArrayEquals(apk.readBytes(), bytes)
        assertEquals(null, model.updateProgress.value)
    }
}
