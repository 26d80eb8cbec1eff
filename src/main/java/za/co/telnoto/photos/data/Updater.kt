/*
 * Finds, fetches and opens a newer build of the app from the paired server. check reads the saved
 * config, builds an HTTP client from the stored address and token, and compares the server's
 * version code with the installed one. It keeps that client in a field, and download reuses it to
 * stream the file into the cache, so check must have run first on the same instance. install hands
 * the downloaded file to the system installer through a FileProvider URI.
 */
package za.co.telnoto.photos.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/** Finds a newer build of the app on the paired server, fetches it and hands it to the installer. */
class Updater(private val context: Context) {

    /**
     * Set only by check; while it is null, download throws.
     */
    private var client: OkHttpClient? = null

    /** The newer build the server offers, or null when this one is the newest. */
    suspend fun check(): Update? {
        val cfg = SettingsStore(context).config.first()
        // With no pairing there is no server to ask.
        if (!cfg.paired) return null
        val http = Api(cfg.baseUrl, cfg.token).imageClient().also { client = it }
        // A non-success answer counts as no update rather than an error.
        val body = http.newCall(Request.Builder().url(cfg.baseUrl + "/api/app/latest").build()).execute().use {
            if (!it.isSuccessful) return null
            it.body?.string().orEmpty()
        }
        val o = Json.parseToJsonElement(body).jsonObject
        // versionCode is required: a missing key or a value that is not a number throws.
        val code = o["versionCode"]!!.jsonPrimitive.content.toInt()
        @Suppress("DEPRECATION")
        val mine = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        // Example: server 42 and installed 41 gives an update; server 41 or lower gives null.
        if (code <= mine) return null
        // A relative url such as /files/app.apk is joined to the base URL; an absolute one is kept
        // as it is.
        val url = o["url"]!!.jsonPrimitive.content
        return Update(
            versionCode = code,
            versionName = o["versionName"]?.jsonPrimitive?.content ?: "$code",
            bytes = o["bytes"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
            url = if (url.startsWith("/")) cfg.baseUrl + url else url,
        )
    }

    /** Fetch the build into the cache, reporting bytes so far and the total (0 when unknown). */
    fun download(update: Update, onProgress: (sent: Long, total: Long) -> Unit): File {
        val http = client ?: throw IOException("check for an update first")
        // One file per version code, so fetching the same build again overwrites it.
        val file = File(context.cacheDir, "updates/photos-${update.versionCode}.apk")
        file.parentFile?.mkdirs()
        http.newCall(Request.Builder().url(update.url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("http_${response.code}")
            val body = response.body ?: throw IOException("no body")
            // The response's own length wins when positive; otherwise the size from check is used,
            // which may itself be 0.
            val total = body.contentLength().takeIf { it > 0 } ?: update.bytes
            body.byteStream().use { input ->
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var sent = 0L
                    while (true) {
                        val n = input.read(buf); if (n <= 0) break
                        out.write(buf, 0, n); sent += n
                        // Called once per chunk read, on whichever thread runs download.
                        onProgress(sent, total)
                    }
                }
            }
        }
        return file
    }

    /** Open the system installer on the downloaded build. */
    fun install(file: File) {
        // The authority, package name plus ".files", must match a FileProvider declared by the
        // app, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        // NEW_TASK lets this start from a context that is not an activity; the read grant lets the
        // installer open the cached file.
        context.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }
}
