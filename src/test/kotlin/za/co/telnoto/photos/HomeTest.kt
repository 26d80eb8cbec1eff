/*
 * Exercises the Home tab: folder choice and counts, sort order, one-off and periodic backups, and
 * unpairing. openHome() seeds five pictures across nested folders and the phone's root, then waits
 * for the account line and the counts. Settings are read back from SettingsStore, and work state
 * is read from WorkManager by unique work name.
 */
package za.co.telnoto.photos

import android.net.ConnectivityManager
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import za.co.telnoto.photos.data.SettingsStore
import za.co.telnoto.photos.work.BackupWorker

/** Jobs 11 and 14, and the buttons of job 12: the Home tab. */
class HomeTest : AppTest() {
    private fun saved() = runBlocking { SettingsStore(app).config.first() }
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    private fun openHome() {
        listOf("DCIM/Camera/c1.jpg", "DCIM/Camera/c2.jpg", "DCIM/Camera/Sub/c3.jpg", "Pictures/Screenshots/s1.jpg", "loose.jpg")
            .forEachIndexed { i, path -> picture(File(phone, path), color = android.graphics.Color.rgb(40 * i, 90, 200)) }
        launchOnTab("Home")
        waitUntil("home") { has("Ann · Family") && has("5 on this phone · 0 backed up") }
    }

    @Test
    fun foldersSortAndCounts() {
        startServer()
        openHome()
        // The file at the phone's root is listed as Other, and Camera counts its own two files
        // apart from Sub's one.
        listOf("DCIM/Camera (2)", "DCIM/Camera/Sub (1)", "Other (1)", "Pictures/Screenshots (1)").forEach { assertTrue(it, has(it)) }
        screenshot("home")
        tap("Pictures/Screenshots (1)")
        waitUntil("fewer to back up") { has("4 on this phone · 0 backed up") }
        assertEquals(setOf("DCIM/Camera", "DCIM/Camera/Sub", "Other"), saved().folders)
        // With subfolders turns off both Camera and Camera/Sub, so only Other's single file is
        // left.
        tapBeside("DCIM/Camera (2)", "With subfolders")
        waitUntil("camera and below off") { has("1 on this phone · 0 backed up") }
        assertEquals(setOf("Other"), saved().folders)
        // The last folder chosen stays chosen: saved as the empty set, it would mean every folder.
        val last = model.toggleFolder("Other")
        waitUntil("untick refused") { last.isCompleted }
        assertEquals(setOf("Other"), saved().folders)
        assertTrue(has("1 on this phone · 0 backed up"))
        click("Oldest first")
        waitUntil("sort saved") { saved().sort == "oldest" }
    }

    @Test
    fun backUpNowShowsTheRunAndItsSummary() {
        startServer()
        openHome()
        tap("Back up now")
        networkForBackupNow()
        waitUntil("summary") { has("Sent 5 photos.") }
        assertEquals(WorkInfo.State.SUCCEEDED, work(BackupWorker.ONE_OFF).single().state)
    }

    @Test
    fun automaticBackupSchedulesAndStopCancels() {
        startServer()
        openHome()
        tap("Back up automatically")
        waitUntil("scheduled") { work(BackupWorker.PERIODIC).any { it.state == WorkInfo.State.ENQUEUED } }
        assertEquals(NetworkType.UNMETERED, work(BackupWorker.PERIODIC).single().constraints.requiredNetworkType)
        tap("Only while charging")
        // Changing a constraint replaces the periodic work, so the check looks at the one entry
        // not yet finished.
        waitUntil("charging") { work(BackupWorker.PERIODIC).single { !it.state.isFinished }.constraints.requiresCharging() }
        tap("Back up automatically")
        waitUntil("off") { work(BackupWorker.PERIODIC).all { it.state == WorkInfo.State.CANCELLED } }

        // Offline, a run waits; stop cancels it.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tap("Back up now")
        waitUntil("waiting") { has("Backup waiting to start") }
        tap("Stop backup")
        waitUntil("cancelled") { work(BackupWorker.ONE_OFF).single().state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun unpairForgetsTheServer() {
        startServer()
        openHome()
        tap("Back up automatically")
        waitUntil("scheduled") { work(BackupWorker.PERIODIC).any { !it.state.isFinished } }
        click("Unpair this phone")
        waitUntil("pairing screen") { has("Pair with your photo archive") }
        // Unpairing ends the periodic work and clears the token, and the pairing screen still
        // shows after a restart.
        assertTrue(work(BackupWorker.PERIODIC).all { it.state.isFinished })
        assertEquals("", saved().token)
        restart()
        waitUntil("still unpaired") { has("Pair with your photo archive") }
    }
}
