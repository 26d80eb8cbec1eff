package za.co.telnoto.photos

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.platform.ViewRootForTest
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import stubs.ArchiveServer
import stubs.MediaStoreStub
import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.SettingsStore
import za.co.telnoto.photos.ui.AppViewModel

/**
 * The app against the stand-in archive server and media store: ann sees the collections "family"
 * (hers) and "holiday" (bob's); bob sees "holiday"; cleo has none.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    private val dir: File = Files.createTempDirectory("telnoto").toFile()
    /** The archive's pictures: collection folder, then the folder path inside it. */
    val archive = File(dir, "archive")
    /** The phone's storage the stand-in media store serves. */
    val phone = File(dir, "phone")
    lateinit var server: ArchiveServer
    var activity: ActivityController<MainActivity>? = null

    @Before
    fun startHost() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { SettingsStore(app).clear() }
        phone.mkdirs()
        MediaStoreStub.install(phone)
        trackRoots()
    }

    @After
    fun stopAll() {
        activity?.pause()?.stop()?.destroy()
        // Compose's shared UI dispatcher waits for what it posted: it must run before the host
        // clears the looper for the next test.
        step()
        ViewRootForTest.onViewCreatedCallback = null
        if (::server.isInitialized) server.stop()
        dir.deleteRecursively()
    }

    /** A small JPEG of one colour. */
    fun picture(file: File, color: Int = Color.rgb(200, 60, 90), width: Int = 48, height: Int = 32): File {
        file.parentFile?.mkdirs()
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    fun startServer(vararg settings: Pair<String, String>): ArchiveServer {
        val p = Properties()
        p["photos"] = archive.path
        p["library.family"] = "Family|ann"
        p["library.holiday"] = "Holiday|bob"
        p["account.ann"] = "secret|Ann|ann@example.com|family,holiday"
        p["account.bob"] = "hunter2|Bob|bob@example.com|holiday"
        p["account.cleo"] = "pw|Cleo|cleo@example.com|"
        settings.forEach { (k, v) -> p[k] = v }
        archive.mkdirs()
        server = ArchiveServer(p).start()
        return server
    }

    /** An Api for [user], as a second phone of theirs would have. */
    fun apiAs(user: String, password: String): Api =
        Api(server.url, Api(server.url).claim(user, password, "test phone").token)

    /** Pair the app as the user would have, without the screens: saved as AppViewModel.choose saves it. */
    fun pairAs(user: String = "ann", password: String = "secret", collection: String = "family") = runBlocking {
        val pairing = Api(server.url).claim(user, password, "test phone")
        val library = pairing.libraries.first { it.code == collection }
        SettingsStore(app).savePairing(server.url, pairing.token, pairing.user)
        SettingsStore(app).saveLibrary(library.uid, library.name)
    }

    fun launch(): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller
        step()
        return controller.get()
    }

    /** The model of the activity launched. */
    val model get() = ViewModelProvider(activity!!.get())[AppViewModel::class.java]

    /** The gallery's pictures by file name, in order. */
    fun shown() = model.gallery.value.assets.map { it.fileName }

    /** One press of system Back. */
    fun back() = activity!!.get().onBackPressedDispatcher.onBackPressed().also { step() }

    /** The app started paired as ann, showing the tab named [tab]. */
    fun launchOnTab(tab: String) {
        pairAs()
        launch()
        waitUntil("tabs") { has(tab) }
        tap(tab)
    }

    /** The app started paired as ann, with the folder [path] of Family open in the gallery. */
    fun openFolder(vararg path: String) {
        startServer()
        pairAs()
        launch()
        waitUntil("collections") { has("Family") }
        tap("Family")
        path.forEach { waitUntil(it) { has(it) }; tap(it) }
    }

    /** The host reports the network that a queued backup run waits for. */
    fun networkForBackupNow() {
        val wm = androidx.work.WorkManager.getInstance(app)
        waitUntil("queued") { wm.getWorkInfosForUniqueWork(za.co.telnoto.photos.work.BackupWorker.ONE_OFF).get().isNotEmpty() }
        val id = wm.getWorkInfosForUniqueWork(za.co.telnoto.photos.work.BackupWorker.ONE_OFF).get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    }

    /** The activity closed and started again, as after the app was left. */
    fun restart(): MainActivity {
        activity?.pause()?.stop()?.destroy()
        return launch()
    }

    fun screenshot(name: String) = activity!!.get().window.decorView.saveScreenshot(File("target/screenshots/$name.png"))
}
