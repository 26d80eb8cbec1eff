/*
 * Runs BackupWorker against a local server and a phone folder of generated files. Each test seeds
 * the phone, starts the server and pairs, except the test that checks the unpaired case. Results
 * are judged two ways: by the summary the worker saves in SettingsStore, and by held(). held()
 * downloads and hashes everything in ann's collection, so a match with the phone's own hashes
 * proves that both paths and bytes arrived unchanged.
 */
package za.co.telnoto.photos

import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.HashIndex
import za.co.telnoto.photos.data.MediaScanner
import za.co.telnoto.photos.data.SettingsStore
import za.co.telnoto.photos.work.BackupWorker

/** Job 12: the backup run, against the stand-in server and media store. */
class BackupTest : AppTest() {
    /**
     * Lowercase hex of the SHA-256 digest, two digits per byte, which gives 64 characters; the
     * tests compare this form with MediaScanner.sha256.
     */
    private fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Calls doWork directly on a worker built for the test, so WorkManager's constraints and
     * scheduling play no part.
     */
    private fun runWorker(): ListenableWorker.Result = runBlocking { TestListenableWorkerBuilder<BackupWorker>(app).build().doWork() }

    private fun summary() = runBlocking { SettingsStore(app).config.first().lastRunSummary }

    /** What ann's collection holds: relative path → SHA-256 of the bytes the server gives back. */
    private fun held(): Map<String, String> {
        val ann = apiAs("ann", "secret")
        val client = ann.imageClient()
        // Asks for up to 500 assets from offset 0; if two assets share a relative path, associate
        // keeps only the last one.
        return ann.assets(500, 0, libraryUid = 0).assets.associate { a ->
            a.relPath to client.newCall(Request.Builder().url(a.src).build()).execute().use { sha(it.body!!.bytes()) }
        }
    }

    private fun phoneFiles() {
        picture(File(phone, "DCIM/Camera/a.jpg"))
        picture(File(phone, "DCIM/Camera/b.jpg"), color = 0xFF00FF00.toInt())
        // Seeded random bytes write the same 9,437,307-byte file on every run (9 × 1,048,576 +
        // 123).
        File(phone, "DCIM/Camera/big.jpg").writeBytes(Random(7).nextBytes(9 * 1024 * 1024 + 123))
        File(phone, "Movies/clip.mp4").apply { parentFile!!.mkdirs(); writeBytes(Random(8).nextBytes(5000)) }
    }

    @Test
    fun backUpNowSendsEachFileOnceThenNothing() {
        phoneFiles()
        startServer()
        launchOnTab("Home")
        waitUntil("home") { has("Back up now") }
        tap("Back up now")
        networkForBackupNow()
        waitUntil("summary") { has("Sent 4 photos.") }
        // Maps relative paths under the phone root to hashes, the same shape held() returns, so
        // one equality checks names and contents together.
        val local = phone.walkTopDown().filter { it.isFile }.associate { it.relativeTo(phone).path to sha(it.readBytes()) }
        assertEquals(local, held())

        // A second run finds every file already sent, so it succeeds and reports the total without
        // sending anything.
        assertTrue(runWorker() is ListenableWorker.Result.Success)
        assertEquals("Everything is backed up (4 photos).", summary())
    }

    @Test
    fun onlyTheChosenFoldersGo() {
        phoneFiles()
        startServer()
        pairAs()
        // Only Movies is chosen, so of the four files only the clip goes.
        runBlocking { SettingsStore(app).saveFolders(setOf("Movies")) }
        runWorker()
        assertEquals(setOf("Movies/clip.mp4"), held().keys)
        assertEquals("Sent 1 photo.", summary())
    }

    @Test
    fun notPairedFailsAndAnUnreachableArchiveRetries() {
        phoneFiles()
        // With no server and no pairing, the worker fails outright and puts its summary in the
        // output data under KEY_SUMMARY.
        assertEquals(
            ListenableWorker.Result.failure(androidx.work.workDataOf(BackupWorker.KEY_SUMMARY to "Not paired with an archive yet.")),
            runWorker(),
        )
        startServer()
        pairAs()
        server.stop()
        // Paired but unreachable gives a retry rather than a failure.
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }

    @Test
    fun aFileThatFailedFiveTimesIsSkipped() {
        picture(File(phone, "DCIM/a.jpg"))
        startServer()
        pairAs()
        val item = MediaScanner.list(app).single()
        val hash = MediaScanner.sha256(app, item.uri)!!
        // Records a failure for this hash GIVE_UP_AFTER times before the run, so the worker skips
        // the file instead of sending it.
        HashIndex(app).apply { repeat(HashIndex.GIVE_UP_AFTER) { recordFailure(hash) } }
        runWorker()
        assertEquals("Sent 0 photos. 1 file keeps failing and is being skipped — usually too large for this connection.", summary())
        assertTrue(held().isEmpty())
    }

    @Test
    fun aChunkedUploadResumesFromTheServersCount() {
        File(phone, "big.jpg").writeBytes(Random(9).nextBytes(10 * 1024 * 1024))
        // At 2 MiB per chunk, the 10 MiB file is five chunks; the server also runs with dropChunks
        // set, and the upload must still end stored.
        startServer("dropChunks" to "1", "chunkBytes" to "${2 * 1024 * 1024}")
        val token = Api(server.url).claim("ann", "secret", "phone").token
        val api = Api(server.url, token)
        val item = MediaScanner.list(app).single()
        val hash = MediaScanner.sha256(app, item.uri)!!
        assertEquals(sha(File(phone, "big.jpg").readBytes()), hash)
        val family = api.libraries().first { it.code == "family" }
        var last = 0L
        val result = api.upload(app.contentResolver, item.uri, item.name, hash, item.size, family.uid) { sent, _ -> last = sent }
        assertEquals("stored", result.status)
        // The last progress count equals the file size, so progress reaches the whole file.
        assertEquals(item.size, last)
        assertEquals(mapOf("big.jpg" to hash), held())
    }
}
