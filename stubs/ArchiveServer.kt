// Stand-in for the photo archive server the app pairs with; for tests and local runs only.
// It answers the calls made by za.co.telnoto.photos.data.Api from in-memory state seeded from a
// Properties file (see stubs/archive.properties). Uploaded bytes are spooled to a temp folder.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.Files
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.HexFormat
import java.util.Properties
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlinx.serialization.json.*

/**
 * The archive server. Settings (relative paths resolve against the current directory):
 * `port`, `photos` (one subfolder per library), `library.<code>=<name>|<owner>`,
 * `account.<user>=<password>|<name>|<email>|<library codes>`, `album.<n>=<name>|<owner>`,
 * `zipBusy`, `chunkBytes`, `dropChunks` and `appBuild=<apk path>|<versionCode>|<versionName>`.
 */
class ArchiveServer(private val settings: Properties) {
    private class Account(
        val uid: Int, val username: String, val password: String, val name: String,
        val email: String, val libraries: List<String>,
    )
    private class Library(val uid: Int, val code: String, val name: String, val owner: String)
    private class Picture(
        val uid: Long, val library: Library, val folder: String, val fileName: String, val file: File,
        val hash: String, val takenAt: Instant, val origin: String, val device: String?,
        var sourceDetail: String, var sourcePackage: String,
    ) {
        val mime = mimeOf(fileName) ?: "application/octet-stream"
        val video = mime.startsWith("video/")
        val mediaType = if (video) "video" else "image"
        val byteSize = file.length()
        private val dimensions = if (video) 0 to 0 else imageSize(file)
        val width = dimensions.first
        val height = dimensions.second
        var binned = false
        var poster: ByteArray? = null
    }
    private class Album(val uid: Long, var name: String, val owner: String, val personal: Boolean) {
        val members = LinkedHashSet<Long>()
    }
    /** One folder shared by its library's owner; people maps each person to canAnnotate. */
    private class Share(val uid: Long, val owner: Account, val library: Library, val folder: String) {
        val people = LinkedHashMap<Account, Boolean>()
    }
    private class Session(
        val id: Long, val account: Account, val library: Library, val hash: String,
        val byteSize: Long, val fileName: String, val file: File,
    ) {
        @Volatile var received = 0L
        var closed = false
    }
    private class Who(val account: Account, val device: String)
    private class AppBuild(val file: File, val versionCode: Int, val versionName: String)
    private class ApiError(val status: Int, val body: JsonObject) : Exception(body.toString())

    // All state below is guarded by lock; a session's bytes are guarded by the session itself.
    private val lock = Any()
    private val accounts: List<Account>
    private val libraries: List<Library>
    private val pictures = LinkedHashMap<Long, Picture>()
    private val albums = LinkedHashMap<Long, Album>()
    private val shares = LinkedHashMap<Long, Share>()
    private val sessions = HashMap<Long, Session>()
    private val tokens = HashMap<String, Who>()
    private var nextPicture = 1L
    private var nextAlbum = 1L
    private var nextShare = 1L
    private var nextSession = 1L
    private var dropsLeft = setting("dropChunks")?.toInt() ?: 0
    private val zipBusy = setting("zipBusy").toBoolean()
    private val chunkBytes = setting("chunkBytes")?.toInt() ?: (4 * 1024 * 1024)
    private val appBuild: AppBuild?
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var boundUrl: String? = null
    private lateinit var spool: File

    init {
        // Accounts get uids in username order; the first of them owns libraries nobody was named for.
        accounts = keysUnder("account.").sorted().mapIndexed { i, user ->
            val f = fields("account.$user")
            require(f.size >= 3) { "account.$user needs <password>|<name>|<email>|<libraries>" }
            val codes = f.getOrElse(3) { "" }.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            Account(i + 1, user, f[0], f[1], f[2], codes)
        }
        val photos = setting("photos")?.let { File(it).absoluteFile }
        val folders = photos?.listFiles()?.filter { it.isDirectory && !it.name.startsWith(".") }.orEmpty()
        val codes = keysUnder("library.") + folders.map { it.name } + accounts.flatMap { it.libraries }
        val firstAccount = accounts.firstOrNull()?.username.orEmpty()
        libraries = codes.toSortedSet().mapIndexed { i, code ->
            val f = if (settings.getProperty("library.$code") != null) fields("library.$code") else emptyList()
            val name = f.getOrNull(0)?.ifEmpty { null } ?: code
            Library(i + 1, code, name, f.getOrNull(1)?.ifEmpty { null } ?: firstAccount)
        }
        if (photos != null) libraries.forEach { seed(it, File(photos, it.code)) }
        for (n in keysUnder("album.").sortedWith(compareBy({ it.toIntOrNull() ?: Int.MAX_VALUE }, { it }))) {
            val f = fields("album.$n")
            require(f.size >= 2 && accounts.any { it.username == f[1] }) { "album.$n needs <name>|<owner username>" }
            albums[nextAlbum] = Album(nextAlbum++, f[0], f[1], personal = false)
        }
        appBuild = setting("appBuild")?.let {
            val f = it.split('|').map { part -> part.trim() }
            require(f.size >= 2) { "appBuild needs <path>|<versionCode>|<versionName>" }
            AppBuild(File(f[0]).absoluteFile, f[1].toInt(), f.getOrElse(2) { f[1] })
        }
    }

    /** Binds 127.0.0.1 on the configured port (0 = any free port) and starts answering. */
    fun start(): ArchiveServer {
        check(server == null) { "already started" }
        spool = Files.createTempDirectory("archive-server").toFile()
        val threads = Executors.newCachedThreadPool { job -> Thread(job, "archive-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", setting("port")?.toInt() ?: 0), 0)
        http.createContext("/") { handle(it) }
        http.executor = threads
        http.start()
        server = http
        pool = threads
        boundUrl = "http://127.0.0.1:${http.address.port}"
        return this
    }

    /** The base URL, e.g. "http://127.0.0.1:43121"; valid after [start]. */
    val url: String get() = checkNotNull(boundUrl) { "not started" }

    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
        pool = null
        if (::spool.isInitialized) spool.deleteRecursively()
    }

    // ---- settings and seeding ----

    private fun setting(key: String): String? = settings.getProperty(key)?.trim()?.ifEmpty { null }

    private fun keysUnder(prefix: String) =
        settings.stringPropertyNames().filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }

    private fun fields(key: String) = settings.getProperty(key).split('|').map { it.trim() }

    /** Every media file below dir becomes a picture of lib, in path order; hidden ones are skipped. */
    private fun seed(lib: Library, dir: File) {
        dir.walkTopDown().onEnter { it == dir || !it.name.startsWith(".") }
            .filter { it.isFile && !it.name.startsWith(".") && mimeOf(it.name) != null }
            .sortedBy { it.relativeTo(dir).invariantSeparatorsPath }
            .forEach { f ->
                val taken = Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS)
                val folder = f.parentFile.relativeTo(dir).invariantSeparatorsPath
                val hash = sha256(f.inputStream())
                val uid = nextPicture++
                pictures[uid] = Picture(uid, lib, folder, f.name, f, hash, taken, "scan", null, "", "")
            }
    }

    // ---- request plumbing ----

    private fun handle(ex: HttpExchange) {
        try {
            route(ex)?.let { send(ex, 200, it) }
        } catch (e: ApiError) {
            // Read what is left of the body first so that the client gets to see the answer.
            runCatching { ex.requestBody.transferTo(OutputStream.nullOutputStream()) }
            runCatching { if (ex.responseCode == -1) send(ex, e.status, e.body) }
        } catch (e: Exception) {
            if (e !is IOException) e.printStackTrace()
            runCatching { if (ex.responseCode == -1) send(ex, 500, buildJsonObject { put("error", "internal") }) }
        } finally {
            ex.close()
        }
    }

    /** Answers with the returned JSON (status 200), or returns null when it already answered itself. */
    private fun route(ex: HttpExchange): JsonElement? {
        val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }
        val id = path.firstNotNullOfOrNull { it.toLongOrNull() } ?: 0L
        val route = ex.requestMethod + " /" + path.joinToString("/") { if (it.toLongOrNull() != null) "#" else it }
        if (route == "GET /health") return ok()
        if (path.firstOrNull() != "api" && path.firstOrNull() != "files") notFound()
        if (route == "POST /api/devices/claim") return claim(json(ex))
        val who = authorize(ex)
        val q = query(ex)
        return when (route) {
            "GET /files/#/s", "GET /files/#/m", "GET /files/#/src" -> null.also { serveFile(ex, who, id, path[2]) }
            "GET /api/libraries" -> buildJsonObject { put("items", libraryList(who.account)) }
            "GET /api/folders" -> folders(who, q)
            "GET /api/assets" -> assets(who, q, binned = false)
            "GET /api/bin" -> assets(who, q, binned = true)
            "GET /api/assets/#" -> locked {
                val p = visiblePicture(who, id)
                val holders = albums.values.filter { canSee(who, it) && p.uid in it.members }
                JsonObject(assetJson(p) + ("albums" to JsonArray(holders.map { albumRef(it) })))
            }
            "POST /api/assets/#/delete" -> locked { visiblePicture(who, id).binned = true; ok() }
            "POST /api/assets/#/restore" -> locked { visiblePicture(who, id).binned = false; ok() }
            "GET /api/albums" -> locked { items(albums.values.filter { canSee(who, it) }.map { albumJson(who, it) }) }
            "POST /api/albums" -> albumName(json(ex)).let { name ->
                locked {
                    val album = Album(nextAlbum++, name, who.account.username, personal = true)
                    albums[album.uid] = album
                    albumJson(who, album)
                }
            }
            "GET /api/albums/#" -> locked { albumJson(who, album(who, id)) }
            "PATCH /api/albums/#" -> json(ex).let { body ->
                locked { editable(who, id).also { it.name = albumName(body) }.let { albumJson(who, it) } }
            }
            "DELETE /api/albums/#" -> locked { albums.remove(editable(who, id).uid); ok() }
            "POST /api/albums/#/assets" -> json(ex).longs("assets").let { uids ->
                locked {
                    val album = editable(who, id)
                    val added = uids.count { uid ->
                        pictures[uid]?.let { canSee(who, it) } == true && album.members.add(uid)
                    }
                    buildJsonObject { put("added", added) }
                }
            }
            "POST /api/albums/#/assets/remove" -> json(ex).longs("assets").let { uids ->
                locked {
                    val album = editable(who, id)
                    buildJsonObject { put("removed", uids.count { album.members.remove(it) }) }
                }
            }
            "GET /api/albums/#/zip" -> null.also { zip(ex, who, id) }
            "GET /api/shares" -> shares(who)
            "POST /api/shares" -> share(who, json(ex))
            "DELETE /api/shares/#" -> locked {
                val share = shares[id]?.takeIf { it.owner == who.account } ?: notFound()
                val person = q["person"]?.toIntOrNull() ?: fail(400, "bad_request")
                share.people.keys.removeIf { it.uid == person }
                if (share.people.isEmpty()) shares.remove(share.uid)
                ok()
            }
            "POST /api/sync/check" -> missing(who, json(ex))
            "POST /api/sync/folders" -> placeFolders(who, json(ex))
            "PUT /api/sync/upload" -> upload(ex, who)
            "POST /api/sync/begin" -> begin(who, json(ex))
            "PUT /api/sync/chunk" -> chunk(ex, who)
            "POST /api/sync/finish" -> finish(who, json(ex))
            "GET /api/sync/posters-needed" -> locked {
                val needed = pictures.values.filter { canSee(who, it) && it.video && !it.binned && it.poster == null }
                val items = needed.map { buildJsonObject { put("hash", it.hash); put("a_uid", it.uid) } }
                buildJsonObject { put("needed", JsonArray(items)) }
            }
            "PUT /api/sync/poster" -> poster(ex, who)
            "GET /api/app/latest" -> build().let {
                buildJsonObject {
                    put("versionCode", it.versionCode)
                    put("versionName", it.versionName)
                    put("bytes", it.file.length())
                    put("url", "/api/app/download")
                }
            }
            "GET /api/app/download" -> null.also {
                val apk = build().file
                ex.responseHeaders.set("Content-Disposition", attachment(apk.name))
                sendBytes(ex, "application/vnd.android.package-archive", apk.length()) { apk.inputStream().skipTo(it) }
            }
            else -> notFound()
        }
    }

    private fun authorize(ex: HttpExchange): Who {
        val header = ex.requestHeaders.getFirst("Authorization")?.trim().orEmpty()
        val token = if (header.startsWith("Bearer ", ignoreCase = true)) header.substring(7).trim() else ""
        return locked { tokens[token] } ?: fail(401, "unauthorized")
    }

    private fun query(ex: HttpExchange): Map<String, String> = runCatching {
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
                URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
    }.getOrElse { fail(400, "bad_request") }

    /** The request body as a JSON object; anything else is a bad request. */
    private fun json(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject ?: fail(400, "bad_request")
    }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.long(key: String): Long? = text(key)?.toLongOrNull()
    private fun JsonObject.list(key: String): List<JsonElement> = this[key] as? JsonArray ?: fail(400, "bad_request")
    private fun JsonObject.longs(key: String): List<Long> =
        list(key).map { (it as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: fail(400, "bad_request") }

    private fun send(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Sends length bytes from open(start), honouring a plain "Range: bytes=a-" or "bytes=a-b". */
    private fun sendBytes(ex: HttpExchange, type: String, length: Long, open: (Long) -> InputStream) {
        val range = Regex("""bytes=(\d+)-(\d*)""").matchEntire(ex.requestHeaders.getFirst("Range")?.trim().orEmpty())
        val start = range?.let { it.groupValues[1].toLongOrNull() ?: Long.MAX_VALUE } ?: 0L
        val end = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
        if (range != null && (start >= length || end < start)) {
            ex.responseHeaders.set("Content-Range", "bytes */$length")
            fail(416, "bad_range")
        }
        if (range != null) ex.responseHeaders.set("Content-Range", "bytes $start-$end/$length")
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val count = end - start + 1
        ex.sendResponseHeaders(if (range != null) 206 else 200, if (count > 0) count else -1)
        open(start).use { input ->
            val buffer = ByteArray(64 * 1024)
            var left = count
            while (left > 0) {
                val n = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (n < 0) break
                ex.responseBody.write(buffer, 0, n)
                left -= n
            }
        }
    }

    private inline fun <T> locked(block: () -> T): T = synchronized(lock, block)

    private fun fail(status: Int, word: String, extra: JsonObjectBuilder.() -> Unit = {}): Nothing =
        throw ApiError(status, buildJsonObject { put("error", word); extra() })

    private fun notFound(): Nothing = fail(404, "not_found")
    private fun ok() = buildJsonObject { put("ok", true) }
    private fun items(list: List<JsonElement>) = buildJsonObject { put("items", JsonArray(list)) }

    // ---- visibility ----

    private fun canSee(who: Who, p: Picture) = p.library.code in who.account.libraries
    private fun canSee(who: Who, a: Album) = !a.personal || a.owner == who.account.username
    private fun visiblePicture(who: Who, uid: Long) = pictures[uid]?.takeIf { canSee(who, it) } ?: notFound()
    private fun album(who: Who, uid: Long) = albums[uid]?.takeIf { canSee(who, it) } ?: notFound()
    private fun editable(who: Who, uid: Long) =
        album(who, uid).also { if (it.owner != who.account.username) fail(403, "read_only") }

    /** A library the account may upload to, else 403. */
    private fun uploadLibrary(who: Who, uid: Long?) =
        libraries.find { it.uid.toLong() == uid && it.code in who.account.libraries } ?: fail(403, "not_your_library")

    // ---- JSON shapes ----

    private fun libraryList(account: Account) = JsonArray(
        account.libraries.mapNotNull { code -> libraries.find { it.code == code } }.map {
            buildJsonObject { put("l_uid", it.uid); put("code", it.code); put("name", it.name) }
        },
    )

    private fun assetJson(p: Picture) = buildJsonObject {
        put("a_uid", p.uid)
        put("l_uid", p.library.uid)
        put("a_media_type", p.mediaType)
        put("a_mime_type", p.mime)
        put("a_width", p.width)
        put("a_height", p.height)
        put("a_duration_ms", 0)
        put("ad_file_name", p.fileName)
        put("ad_rel_path", if (p.folder.isEmpty()) p.fileName else "${p.folder}/${p.fileName}")
        put("effective_date", p.takenAt.toString())
        put("a_captured_on", p.takenAt.toString())
        put("ad_is_favourite", 0)
        put("a_origin", p.origin)
        put("a_source_kind", if (p.origin == "upload" || p.sourceDetail.isNotEmpty()) "phone" else "folder")
        put("a_source_detail", p.sourceDetail)
        if (p.sourcePackage.isNotEmpty()) put("a_source_package", p.sourcePackage)
        p.device?.let { put("ut_device_name", it) }
        put("a_byte_size", p.byteSize)
        put("thumbS", "/files/${p.uid}/s")
        put("thumbM", "/files/${p.uid}/m")
        put("src", "/files/${p.uid}/src")
    }

    private fun albumRef(a: Album) = buildJsonObject { put("al_uid", a.uid); put("ald_name", a.name) }

    /** n and bytes count the members this account can see that are not in the bin. */
    private fun albumJson(who: Who, a: Album): JsonObject {
        val held = a.members.mapNotNull { pictures[it] }.filter { !it.binned && canSee(who, it) }
        return JsonObject(
            albumRef(a) + buildJsonObject {
                put("n", held.size)
                put("personal", a.personal)
                put("canEdit", a.owner == who.account.username)
                put("bytes", held.sumOf { it.byteSize })
            },
        )
    }

    private fun albumName(body: JsonObject) = body.text("name")?.trim()?.ifEmpty { null } ?: fail(400, "name_required")

    // ---- handlers ----

    private fun claim(body: JsonObject): JsonElement {
        val username = body.text("username")?.trim()
        val account = accounts.find { it.username == username && it.password == body.text("password") }
            ?: fail(401, "bad_credentials")
        val token = HexFormat.of().formatHex(ByteArray(24).also { random.nextBytes(it) })
        locked { tokens[token] = Who(account, body.text("device")?.trim()?.ifEmpty { null } ?: "Phone") }
        return buildJsonObject {
            put("token", token)
            put("name", account.name)
            put("libraries", libraryList(account))
        }
    }

    private fun folders(who: Who, q: Map<String, String>): JsonElement = locked {
        val library = libraries.find { it.uid == q["library"]?.toIntOrNull() && it.code in who.account.libraries }
            ?: notFound()
        val parent = cleanPath(q["parent"])
        val held = pictures.values.filter { it.library == library }
        val children = held.mapNotNull { p ->
            val rest = if (parent.isEmpty()) p.folder else p.folder.removePrefix("$parent/").takeIf { it != p.folder }
            rest?.substringBefore('/')?.ifEmpty { null }
        }.toSortedSet()
        items(
            children.map { name ->
                val path = if (parent.isEmpty()) name else "$parent/$name"
                buildJsonObject {
                    put("name", name)
                    put("path", path)
                    put("count", held.count { !it.binned && within(it.folder, path) })
                }
            },
        )
    }

    private fun assets(who: Who, q: Map<String, String>, binned: Boolean): JsonElement = locked {
        val libraryUid = q["libraryUid"]?.toIntOrNull() ?: 0
        val albumUid = q["albumUid"]?.toLongOrNull() ?: 0L
        val folder = cleanPath(q["folder"])
        val mediaType = q["mediaType"].orEmpty()
        var scope = pictures.values.filter { canSee(who, it) && it.binned == binned }
        if (libraryUid > 0) scope = scope.filter { it.library.uid == libraryUid }
        if (folder.isNotEmpty()) scope = scope.filter { within(it.folder, folder) }
        if (mediaType.isNotEmpty()) scope = scope.filter { it.mediaType == mediaType }
        if (albumUid > 0) {
            val members = albums[albumUid]?.takeIf { canSee(who, it) }?.members.orEmpty()
            scope = scope.filter { it.uid in members }
        }
        val oldest = compareBy<Picture>({ it.takenAt }, { it.uid })
        scope = scope.sortedWith(if (q["order"] == "oldest") oldest else oldest.reversed())
        val offset = q["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = q["limit"]?.toIntOrNull()?.coerceIn(0, 10_000) ?: 100
        buildJsonObject {
            put("assets", JsonArray(scope.drop(offset).take(limit).map { assetJson(it) }))
            put("total", scope.size)
        }
    }

    /** Streams the album's visible, non-binned files as a zip; equal names get " (2)", " (3)"... */
    private fun zip(ex: HttpExchange, who: Who, uid: Long) {
        val (name, files) = locked {
            val album = album(who, uid)
            album.name to album.members.mapNotNull { pictures[it] }.filter { !it.binned && canSee(who, it) }
        }
        if (zipBusy) fail(503, "busy")
        ex.responseHeaders.set("Content-Type", "application/zip")
        ex.responseHeaders.set("Content-Disposition", attachment("$name.zip"))
        ex.sendResponseHeaders(200, 0)
        val used = HashSet<String>()
        ZipOutputStream(ex.responseBody).use { zip ->
            for (p in files) {
                val dot = p.fileName.lastIndexOf('.').takeIf { it > 0 } ?: p.fileName.length
                var entry = p.fileName
                var n = 2
                while (!used.add(entry)) entry = p.fileName.substring(0, dot) + " (${n++})" + p.fileName.substring(dot)
                zip.putNextEntry(ZipEntry(entry).apply { time = p.takenAt.toEpochMilli() })
                p.file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    private fun shares(who: Who): JsonElement = locked {
        val mine = shares.values.filter { it.owner == who.account }.map { s ->
            val people = s.people.map { (person, annotate) ->
                buildJsonObject { put("u_uid", person.uid); put("name", person.name); put("canAnnotate", annotate) }
            }
            buildJsonObject {
                put("sh_uid", s.uid)
                put("kind", "folder")
                put("name", s.folder.substringAfterLast('/'))
                put("folder", s.folder)
                put("l_uid", s.library.uid)
                put("people", JsonArray(people))
            }
        }
        val received = shares.values.filter { who.account in it.people }.map { s ->
            buildJsonObject {
                put("sh_uid", s.uid)
                put("name", s.folder.substringAfterLast('/'))
                put("by", s.owner.name)
                put("canAnnotate", s.people.getValue(who.account))
            }
        }
        buildJsonObject { put("sharedByMe", JsonArray(mine)); put("sharedWithMe", JsonArray(received)) }
    }

    private fun share(who: Who, body: JsonObject): JsonElement = locked {
        if ((body.text("kind") ?: "folder") != "folder") fail(400, "bad_request")
        val email = body.text("with")?.trim().orEmpty()
        val person = accounts.find { email.isNotEmpty() && it.email.equals(email, ignoreCase = true) }
            ?: fail(404, "no_such_person")
        if (person == who.account) fail(400, "cannot_share_with_yourself")
        val library = libraries.find { it.uid.toLong() == body.long("library") }
        val folder = cleanPath(body.text("folder"))
        if (library?.owner != who.account.username || folder.isEmpty()) fail(403, "not_yours_to_share")
        val share = shares.values.find { it.owner == who.account && it.library == library && it.folder == folder }
            ?: Share(nextShare++, who.account, library, folder).also { shares[it.uid] = it }
        share.people[person] = body.text("canAnnotate") == "true"
        buildJsonObject { put("sh_uid", share.uid); put("sharedWith", person.name) }
    }

    private fun missing(who: Who, body: JsonObject): JsonElement {
        val asked = body.list("hashes").map { (it as? JsonPrimitive)?.contentOrNull ?: fail(400, "bad_request") }
        return locked {
            val held = pictures.values.filter { canSee(who, it) }.mapTo(HashSet()) { it.hash }
            val missing = asked.distinct().filter { it.lowercase() !in held }
            buildJsonObject { put("missing", JsonArray(missing.map { JsonPrimitive(it) })) }
        }
    }

    private fun placeFolders(who: Who, body: JsonObject): JsonElement {
        val items = body.list("items").map { it as? JsonObject ?: fail(400, "bad_request") }
        return locked {
            var placed = 0
            for (item in items) {
                val hash = item.text("hash")?.lowercase() ?: continue
                for (p in pictures.values.filter { canSee(who, it) && it.hash == hash }) {
                    p.sourceDetail = item.text("folder").orEmpty()
                    p.sourcePackage = item.text("package").orEmpty()
                    placed++
                }
            }
            buildJsonObject { put("placed", placed) }
        }
    }

    private fun upload(ex: HttpExchange, who: Who): JsonElement {
        val headers = ex.requestHeaders
        val library = uploadLibrary(who, headers.getFirst("X-Library")?.trim()?.toLongOrNull())
        val name = headers.getFirst("X-File-Name")?.trim()?.ifEmpty { null } ?: fail(400, "bad_request")
        val expected = headers.getFirst("X-Content-Sha256")?.trim()?.lowercase() ?: fail(400, "bad_request")
        val file = Files.createTempFile(spool.toPath(), "upload", ".part").toFile()
        val hash = try {
            file.outputStream().use { sha256(ex.requestBody, it) }
        } catch (e: IOException) {
            file.delete()
            throw e
        }
        if (hash != expected) {
            file.delete()
            fail(400, "hash_mismatch")
        }
        val bucket = headers.getFirst("X-Source-Bucket")
        return store(who, library, name, file, hash, bucket, headers.getFirst("X-Source-Package"))
    }

    /** Files data as a new picture of library unless it already holds that hash. */
    private fun store(
        who: Who, library: Library, fileName: String, data: File, hash: String, bucket: String?, pkg: String?,
    ): JsonElement = locked {
        val existing = pictures.values.find { it.library == library && it.hash == hash }
        val uid = if (existing != null) {
            data.delete()
            existing.uid
        } else {
            val uid = nextPicture++
            val file = File(spool, "asset-$uid")
            Files.move(data.toPath(), file.toPath())
            val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
            pictures[uid] = Picture(
                uid, library, cleanPath(bucket), fileName.substringAfterLast('/'), file, hash, now, "upload",
                who.device, bucket?.trim().orEmpty(), pkg?.trim().orEmpty(),
            )
            uid
        }
        buildJsonObject { put("status", if (existing != null) "duplicate" else "stored"); put("a_uid", uid) }
    }

    /** Opens an upload session, or resumes this account's unfinished one for the same library and hash. */
    private fun begin(who: Who, body: JsonObject): JsonElement = locked {
        val library = uploadLibrary(who, body.long("library"))
        val hash = body.text("hash")?.trim()?.lowercase()?.ifEmpty { null } ?: fail(400, "bad_request")
        val byteSize = body.long("byteSize")?.takeIf { it >= 0 } ?: fail(400, "bad_request")
        val session = sessions.values.find { it.account == who.account && it.library == library && it.hash == hash }
            ?: (nextSession++).let { id ->
                val fileName = body.text("fileName")?.trim()?.ifEmpty { null } ?: "upload"
                val file = File(spool, "session-$id")
                Session(id, who.account, library, hash, byteSize, fileName, file).also { sessions[id] = it }
            }
        buildJsonObject {
            put("uploadId", session.id)
            put("received", session.received)
            put("chunkBytes", chunkBytes)
        }
    }

    private fun chunk(ex: HttpExchange, who: Who): JsonElement? {
        val id = ex.requestHeaders.getFirst("X-Upload-Id")?.trim()?.toLongOrNull() ?: notFound()
        val offset = ex.requestHeaders.getFirst("X-Offset")?.trim()?.toLongOrNull() ?: fail(400, "bad_request")
        val session = locked { sessions[id]?.takeIf { it.account == who.account } } ?: notFound()
        synchronized(session) {
            if (session.closed) notFound()
            if (offset != session.received) fail(409, "offset_mismatch") { put("received", session.received) }
            val drop = locked { (dropsLeft > 0).also { if (it) dropsLeft-- } }
            try {
                FileOutputStream(session.file, true).use { out ->
                    if (!drop) {
                        ex.requestBody.copyTo(out, 64 * 1024)
                    } else {
                        // Keep the first half of the body, then hang up without answering.
                        val length = ex.requestHeaders.getFirst("Content-Length")?.trim()?.toLongOrNull()
                        val kept = if (length != null) ex.requestBody.readNBytes((length / 2).toInt())
                        else ex.requestBody.readAllBytes().let { it.copyOf(it.size / 2) }
                        out.write(kept)
                    }
                }
            } finally {
                // Whatever reached the disk counts, even when the client went away mid-chunk.
                session.received = session.file.length()
            }
            if (drop) return null.also { ex.close() }
            return buildJsonObject { put("received", session.received) }
        }
    }

    private fun finish(who: Who, body: JsonObject): JsonElement {
        val id = body.long("uploadId") ?: fail(400, "bad_request")
        val session = locked { sessions[id]?.takeIf { it.account == who.account } } ?: notFound()
        synchronized(session) {
            if (session.closed) notFound()
            if (session.received < session.byteSize) fail(400, "incomplete")
            session.closed = true
            locked { sessions.remove(session.id) }
            val hash = sha256(session.file.inputStream())
            if (hash != session.hash) {
                session.file.delete()
                fail(400, "hash_mismatch")
            }
            val bucket = body.text("sourceBucket")
            return store(who, session.library, session.fileName, session.file, hash, bucket, body.text("sourcePackage"))
        }
    }

    private fun poster(ex: HttpExchange, who: Who): JsonElement {
        val uid = ex.requestHeaders.getFirst("X-Asset")?.trim()?.toLongOrNull() ?: notFound()
        val jpeg = ex.requestBody.readBytes()
        return locked {
            val p = visiblePicture(who, uid)
            if (!p.video) fail(400, "not_a_video")
            if (jpeg.isEmpty()) fail(400, "bad_request")
            p.poster = jpeg
            ok()
        }
    }

    /** s and m are the original image bytes; for a video they are its uploaded poster. */
    private fun serveFile(ex: HttpExchange, who: Who, uid: Long, kind: String) {
        val p = locked { visiblePicture(who, uid) }
        if (p.video && kind != "src") {
            val poster = locked { p.poster } ?: notFound()
            sendBytes(ex, "image/jpeg", poster.size.toLong()) { poster.inputStream().skipTo(it) }
        } else {
            sendBytes(ex, p.mime, p.file.length()) { p.file.inputStream().skipTo(it) }
        }
    }

    private fun build() = appBuild?.takeIf { it.file.isFile } ?: fail(404, "no_build")
}

private val MIME_TYPES = mapOf(
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
    "webp" to "image/webp", "heic" to "image/heic",
    "mp4" to "video/mp4", "mov" to "video/quicktime", "3gp" to "video/3gpp", "webm" to "video/webm",
    "mkv" to "video/x-matroska",
)

private fun mimeOf(name: String) = MIME_TYPES[name.substringAfterLast('.', "").lowercase()]

/** Width and height from the image header, or 0 to 0 when javax.imageio cannot read it. */
private fun imageSize(file: File): Pair<Int, Int> = runCatching {
    ImageIO.createImageInputStream(file).use { input ->
        val reader = ImageIO.getImageReaders(input).next()
        try {
            reader.input = input
            reader.getWidth(0) to reader.getHeight(0)
        } finally {
            reader.dispose()
        }
    }
}.getOrDefault(0 to 0)

/** Reads input to its end (copying it to out) and returns its lowercase hex SHA-256. */
private fun sha256(input: InputStream, out: OutputStream = OutputStream.nullOutputStream()): String {
    val digest = MessageDigest.getInstance("SHA-256")
    DigestInputStream(input, digest).use { it.copyTo(out, 64 * 1024) }
    return HexFormat.of().formatHex(digest.digest())
}

/** Folder paths are kept as "a/b": no leading, trailing or doubled slashes. */
private fun cleanPath(path: String?) = path.orEmpty().split('/').filter { it.isNotBlank() }.joinToString("/")

/** Whether folder is root itself or lies below it ("a/b" holds "a/b/c" but not "a/bc"). */
private fun within(folder: String, root: String) = folder == root || folder.startsWith("$root/")

private fun InputStream.skipTo(offset: Long) = apply { skipNBytes(offset) }

/** A Content-Disposition value with an ASCII fallback name and the exact UTF-8 one. */
private fun attachment(name: String): String {
    val plain = name.map { if (it.code in 32..126 && it != '"' && it != '\\') it else '_' }.joinToString("")
    val encoded = URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
    return "attachment; filename=\"$plain\"; filename*=UTF-8''$encoded"
}

/** Starts the server from the properties file args[0] (default stubs/archive.properties) until killed. */
fun main(args: Array<String>) {
    val settings = Properties()
    File(args.getOrElse(0) { "stubs/archive.properties" }).reader().use { settings.load(it) }
    val server = ArchiveServer(settings).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println(server.url)
}
