package za.co.telnoto.photos.data

import android.content.ContentResolver
import android.net.Uri
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/** The empty JSON body of posts that carry nothing. */
val EMPTY_JSON: RequestBody = "{}".toRequestBody("application/json".toMediaType())

/**
 * Client for the server's JSON API. Uploads stream the content URI to the
 * server rather than buffering the file into a byte array.
 */
class Api(private val baseUrl: String, private val token: String? = null) {
    private val json = Json { ignoreUnknownKeys = true }
    // Long read and write timeouts: a large file on a slow uplink can take
    // minutes. Connection failures are retried transparently.
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.MINUTES)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * path is appended as-is, so it must start with "/" and carry any query string already
     * encoded. With a null token no Authorization header is sent.
     */
    private fun builder(path: String) = Request.Builder()
        .url(baseUrl + path)
        .header("X-Requested-With", "sample-gallery")
        .apply { token?.let { header("Authorization", "Bearer $it") } }

    /** Run a request, parse a JSON object body, throw ApiException on failure. */
    private fun call(request: Request): JsonObject {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            // A body that is not JSON, such as an HTML error page or an empty string, yields null
            // here instead of throwing. The HTTP status still decides the outcome.
            val parsed = runCatching { json.parseToJsonElement(body) }.getOrNull()
            val obj = when (parsed) {
                is JsonObject -> parsed
                // A bare JSON array is handed back under "items" so callers
                // always read an object.
                is JsonArray -> buildJsonObject {
                    put("items", parsed)
                }
                else -> null
            }
            if (!response.isSuccessful) {
                // Without an "error" field the message is built from the status, e.g. "http_502".
                val msg = obj?.get("error")?.jsonPrimitive?.content ?: "http_${response.code}"
                throw ApiException(response.code, msg)
            }
            // A successful response with no JSON object yields an empty object. Optional reads
            // then fall back to their defaults, while required reads with !! throw a
            // NullPointerException.
            return obj ?: buildJsonObject { }
        }
    }

    /** GET /health — whether the server answers successfully. */
    fun reachable(): Boolean = runCatching {
        // Built without builder(), so this probe carries no token or X-Requested-With header. Any
        // exception, including a connection failure, counts as unreachable.
        client.newCall(Request.Builder().url("$baseUrl/health").build())
            .execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /** POST /api/devices/claim — sign this device in; returns its token and libraries. */
    fun claim(username: String, password: String, deviceName: String): Pairing {
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
            put("device", deviceName)
            put("platform", "android")
        }
        val j = call(
            builder("/api/devices/claim")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build(),
        )
        // Every library entry needs l_uid, code and name; one missing key throws and fails the
        // whole claim. A missing "libraries" array gives an empty list.
        val libraries = j["libraries"]?.jsonArray?.map {
            val o = it.jsonObject
            Library(
                uid = o["l_uid"]!!.jsonPrimitive.content.toInt(),
                code = o["code"]!!.jsonPrimitive.content,
                name = o["name"]!!.jsonPrimitive.content,
            )
        }.orEmpty()
        // The token is required and throws if absent; a missing name becomes "".
        return Pairing(
            token = j["token"]!!.jsonPrimitive.content,
            user = j["name"]?.jsonPrimitive?.content ?: "",
            libraries = libraries,
        )
    }

    /** POST /api/sync/check — which of these content hashes the server doesn't have yet. */
    fun missing(hashes: List<String>): Set<String> {
        // An empty list returns without a request, since nothing can be missing.
        if (hashes.isEmpty()) return emptySet()
        val body = buildJsonObject {
            put("hashes", buildJsonArray { hashes.forEach { add(it) } })
        }
        val j = call(
            builder("/api/sync/check")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build(),
        )
        return j["missing"]?.jsonArray
            ?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet()
    }

    /**
     * POST /api/sync/folders — report each hash's on-phone folder and the
     * package it came from.
     */
    fun placeFolders(items: List<Triple<String, String, String>>) {
        // With nothing to report, no request is made.
        if (items.isEmpty()) return
        val body = buildJsonObject {
            put("items", buildJsonArray {
                items.forEach { (hash, folder, pkg) ->
                    add(buildJsonObject {
                        put("hash", hash)
                        put("folder", folder)
                        put("package", pkg)
                    })
                }
            })
        }
        call(
            builder("/api/sync/folders")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build(),
        )
    }

    /**
     * Upload one file, streamed from the content URI. Blank bucket and
     * package values are not sent to the server.
     */
    fun upload(
        resolver: ContentResolver,
        uri: Uri,
        fileName: String,
        sha256: String,
        byteSize: Long,
        libraryUid: Int,
        sourceBucket: String = "",
        sourcePackage: String = "",
        onProgress: (sent: Long, total: Long) -> Unit = { _, _ -> },
    ): UploadResult {
        // Files past RESUMABLE_ABOVE_BYTES go through the resumable chunked
        // transport; smaller ones are sent in a single PUT.
        if (byteSize > RESUMABLE_ABOVE_BYTES) {
            // The test is strictly greater, so a file of exactly 8 MiB still goes in a single PUT.
            return uploadInChunks(
                resolver, uri, fileName, sha256, byteSize, libraryUid,
                sourceBucket, sourcePackage, onProgress,
            )
        }
        return uploadWhole(
            resolver, uri, fileName, sha256, byteSize, libraryUid,
            sourceBucket, sourcePackage, onProgress,
        )
    }

    private fun uploadWhole(
        resolver: ContentResolver,
        uri: Uri,
        fileName: String,
        sha256: String,
        byteSize: Long,
        libraryUid: Int,
        sourceBucket: String,
        sourcePackage: String,
        onProgress: (sent: Long, total: Long) -> Unit,
    ): UploadResult {
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = byteSize
            override fun writeTo(sink: BufferedSink) {
                // Each call opens a fresh stream, so a repeated writeTo sends the file from its
                // first byte again. A null stream from the resolver fails the request with an
                // IOException.
                resolver.openInputStream(uri)?.use { input ->
                    val buf = ByteArray(256 * 1024)
                    var sent = 0L
                    var lastReported = 0L
                    while (true) {
                        val n = input.read(buf); if (n <= 0) break
                        sink.write(buf, 0, n); sent += n
                        // Report progress every ~512 KiB and at the end.
                        if (sent - lastReported >= 512 * 1024 || sent == byteSize) {
                            lastReported = sent
                            onProgress(sent, byteSize)
                        }
                    }
                } ?: throw IOException("cannot read $uri")
            }
        }
        val req = builder("/api/sync/upload")
            .put(body)
            .header("X-Library", libraryUid.toString())
            .header("X-File-Name", fileName)
            .header("X-Content-Sha256", sha256)
            .apply { if (sourceBucket.isNotBlank()) header("X-Source-Bucket", sourceBucket) }
            .apply { if (sourcePackage.isNotBlank()) header("X-Source-Package", sourcePackage) }
            .build()
        val j = call(req)
        // A successful response without a status is taken as "stored"; a missing or non-numeric
        // a_uid gives null.
        return UploadResult(
            status = j["status"]?.jsonPrimitive?.content ?: "stored",
            assetUid = j["a_uid"]?.jsonPrimitive?.content?.toLongOrNull(),
        )
    }

    /** POST /api/sync/begin — open (or resume) a resumable upload session. */
    fun beginUpload(fileName: String, sha256: String, byteSize: Long, libraryUid: Int): UploadStart {
        val body = buildJsonObject {
            put("library", libraryUid)
            put("hash", sha256)
            put("byteSize", byteSize)
            put("fileName", fileName)
        }
        val j = call(
            builder("/api/sync/begin")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build(),
        )
        // Only uploadId is required; a missing one throws. received defaults to 0, starting from
        // the beginning, and chunkBytes to DEFAULT_CHUNK_BYTES.
        return UploadStart(
            uploadId = j["uploadId"]!!.jsonPrimitive.content.toLong(),
            received = j["received"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
            chunkBytes = j["chunkBytes"]?.jsonPrimitive?.content?.toIntOrNull()
                ?: DEFAULT_CHUNK_BYTES,
        )
    }

    /** POST /api/sync/finish — complete a resumable upload session. */
    fun finishUpload(uploadId: Long, sourceBucket: String, sourcePackage: String): UploadResult {
        val body = buildJsonObject {
            put("uploadId", uploadId)
            // Blank values are left out of the body, matching the headers uploadWhole omits.
            if (sourceBucket.isNotBlank()) put("sourceBucket", sourceBucket)
            if (sourcePackage.isNotBlank()) put("sourcePackage", sourcePackage)
        }
        val j = call(
            builder("/api/sync/finish")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build(),
        )
        return UploadResult(
            status = j["status"]?.jsonPrimitive?.content ?: "stored",
            assetUid = j["a_uid"]?.jsonPrimitive?.content?.toLongOrNull(),
        )
    }

    /**
     * PUT one chunk at an explicit offset. Returns the byte count the server
     * reports as received, or the end of this chunk if it reports none.
     */
    private fun sendChunk(
        resolver: ContentResolver,
        uri: Uri,
        uploadId: Long,
        offset: Long,
        length: Long,
        onSent: (Long) -> Unit,
    ): Long {
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = length
            override fun writeTo(sink: BufferedSink) {
                // Each call opens a new stream, so if writeTo runs more than once for the same
                // request, every attempt starts again from offset.
                resolver.openInputStream(uri)?.use { input ->
                    var skipped = 0L
                    // InputStream.skip may skip fewer bytes than asked, so it is repeated until
                    // offset is reached. A call that skips nothing is treated as the end of the
                    // stream.
                    while (skipped < offset) {
                        val s = input.skip(offset - skipped)
                        if (s <= 0) throw IOException("cannot seek to $offset in $uri")
                        skipped += s
                    }
                    val buf = ByteArray(256 * 1024)
                    var sent = 0L
                    var lastReported = 0L
                    while (sent < length) {
                        // Reads are capped at the bytes still owed to this chunk. Exactly
                        // contentLength() bytes are written and nothing spills past the chunk's
                        // end.
                        val n = input.read(buf, 0, minOf(buf.size.toLong(), length - sent).toInt())
                        // A file shorter than offset + length fails here rather than sending a
                        // body shorter than the declared length.
                        if (n <= 0) throw IOException("file ended early at ${offset + sent}")
                        sink.write(buf, 0, n); sent += n
                        if (sent - lastReported >= 512 * 1024 || sent == length) {
                            lastReported = sent
                            onSent(sent)
                        }
                    }
                } ?: throw IOException("cannot read $uri")
            }
        }
        val j = call(
            builder("/api/sync/chunk")
                .put(body)
                .header("X-Upload-Id", uploadId.toString())
                .header("X-Offset", offset.toString())
                .build(),
        )
        // With no count from the server the chunk is assumed fully stored: offset 8388608 with
        // length 4194304 gives 12582912.
        return j["received"]?.jsonPrimitive?.content?.toLongOrNull() ?: (offset + length)
    }

    /**
     * Resumable transport for files past RESUMABLE_ABOVE_BYTES. A failed chunk
     * (a network error or a 409 from the server) re-syncs the offset with the
     * server and carries on, a bounded number of times per upload.
     */
    private fun uploadInChunks(
        resolver: ContentResolver,
        uri: Uri,
        fileName: String,
        sha256: String,
        byteSize: Long,
        libraryUid: Int,
        sourceBucket: String,
        sourcePackage: String,
        onProgress: (sent: Long, total: Long) -> Unit,
    ): UploadResult {
        val start = beginUpload(fileName, sha256, byteSize, libraryUid)
        var offset = start.received
        // A resumed session starts from the server's received count, so progress is reported
        // straight away instead of appearing to start at zero.
        onProgress(offset, byteSize)
        var corrections = 0
        while (offset < byteSize) {
            // The last chunk is trimmed to what is left: 10 MiB with 4 MiB chunks sends 4, 4 and
            // then 2 MiB.
            val chunk = minOf(start.chunkBytes.toLong(), byteSize - offset)
            try {
                // The lambda reads offset when it runs. While sendChunk is in progress that is
                // still the chunk's starting offset, so offset + sent is the overall position. The
                // returned value is the server's count, not offset + chunk, so a server that kept
                // fewer bytes moves the next chunk back.
                offset = sendChunk(resolver, uri, start.uploadId, offset, chunk) { sent ->
                    onProgress(offset + sent, byteSize)
                }
            } catch (e: IOException) {
                // Network failures and 409 answers from the server trigger a re-sync; any other
                // ApiException is rethrown at once. The post-increment allows OFFSET_CORRECTIONS
                // re-syncs (3) across the whole upload, so the fourth such failure is rethrown.
                if ((e !is ApiException || e.status == 409) && corrections++ < OFFSET_CORRECTIONS) {
                    // Ask the server where its staged bytes actually stand and
                    // resume from there rather than from where we guessed.
                    val now = beginUpload(fileName, sha256, byteSize, libraryUid)
                    // A different upload id means the server opened a fresh session, so its
                    // received count does not describe the bytes already sent on this one. Giving
                    // up is the only consistent choice.
                    if (now.uploadId != start.uploadId) throw e
                    offset = now.received
                } else {
                    throw e
                }
            }
            onProgress(offset, byteSize)
        }
        return finishUpload(start.uploadId, sourceBucket, sourcePackage)
    }

    /**
     * GET /api/assets (or /api/bin when [deleted]) — one page of assets,
     * optionally scoped by library, folder, media type or album.
     * [order] defaults to newest.
     */
    fun assets(
        limit: Int,
        offset: Int,
        order: String = "newest",
        libraryUid: Int = 0,
        folder: String = "",
        mediaType: String = "",
        deleted: Boolean = false,
        albumUid: Long = 0,
    ): AssetPage {
        // Only folder is URL-encoded (URLEncoder writes spaces as "+"); limit, offset, order and
        // mediaType go in as given. A libraryUid or albumUid of 0 or less leaves that filter off.
        var path = (if (deleted) "/api/bin?limit=" else "/api/assets?limit=") + limit +
            "&offset=" + offset + "&order=" + order +
            if (libraryUid > 0) "&libraryUid=$libraryUid" else ""
        if (folder.isNotBlank()) path += "&folder=" + java.net.URLEncoder.encode(folder, "UTF-8")
        if (mediaType.isNotBlank()) path += "&mediaType=$mediaType"
        if (albumUid > 0) path += "&albumUid=$albumUid"
        val j = call(builder(path).get().build())
        fun s(o: JsonObject, k: String) = o[k]?.jsonPrimitive?.contentOrNull
        // Numbers go through Double, so values such as "12.0" or "1e3" still parse. "2.7"
        // truncates to 2, and a missing or unparseable value becomes 0.
        fun l(o: JsonObject, k: String) = s(o, k)?.toDoubleOrNull()?.toLong() ?: 0L
        val assets = j["assets"]?.jsonArray?.map {
            val o = it.jsonObject
            // thumbS, thumbM and src are always prefixed with baseUrl, so a missing one becomes
            // the bare base URL. webSrc stays empty when absent.
            Asset(
                uid = l(o, "a_uid"),
                mediaType = s(o, "a_media_type") ?: "image",
                mimeType = s(o, "a_mime_type") ?: "",
                width = l(o, "a_width").toInt(),
                height = l(o, "a_height").toInt(),
                durationMs = l(o, "a_duration_ms").toInt(),
                fileName = s(o, "ad_file_name") ?: "",
                relPath = s(o, "ad_rel_path") ?: "",
                caption = s(o, "ad_caption"),
                effectiveDate = s(o, "effective_date"),
                capturedOn = s(o, "a_captured_on"),
                isFavourite = l(o, "ad_is_favourite") == 1L,
                origin = s(o, "a_origin") ?: "scan",
                sourceKind = s(o, "a_source_kind") ?: "unknown",
                sourceDetail = s(o, "a_source_detail") ?: "",
                deviceName = s(o, "ut_device_name"),
                cameraMake = s(o, "a_camera_make") ?: "",
                cameraModel = s(o, "a_camera_model") ?: "",
                gpsLat = s(o, "a_gps_lat")?.toDoubleOrNull(),
                gpsLon = s(o, "a_gps_lon")?.toDoubleOrNull(),
                byteSize = l(o, "a_byte_size"),
                thumbS = baseUrl + (s(o, "thumbS") ?: ""),
                thumbM = baseUrl + (s(o, "thumbM") ?: ""),
                src = baseUrl + (s(o, "src") ?: ""),
                webSrc = s(o, "webSrc")?.let { baseUrl + it } ?: "",
            )
        }.orEmpty()
        // `total` is the server's count for the whole scope; without it the
        // size of this page stands in.
        val total = j["total"]?.jsonPrimitive?.content?.toIntOrNull() ?: assets.size
        return AssetPage(assets, total)
    }

    /** GET /api/albums — the albums visible to this user. */
    fun albums(): List<Album> {
        val j = call(builder("/api/albums").get().build())
        return j["items"]?.jsonArray?.map { album(it.jsonObject) }
            ?: emptyList()
    }

    /** GET /api/albums/{uid} — one album. */
    fun album(uid: Long): Album = album(call(builder("/api/albums/$uid").get().build()))

    /** POST /api/albums — create an album. */
    fun createAlbum(name: String): Album {
        val body = buildJsonObject { put("name", name) }
        return album(
            call(
                builder("/api/albums")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build(),
            ),
        )
    }

    /** PATCH /api/albums/{uid} */
    fun renameAlbum(uid: Long, name: String) {
        val body = buildJsonObject { put("name", name) }
        call(
            builder("/api/albums/$uid")
                .patch(body.toString().toRequestBody("application/json".toMediaType()))
                .build(),
        )
    }

    /** DELETE /api/albums/{uid} */
    fun deleteAlbum(uid: Long) {
        call(builder("/api/albums/$uid").delete().build())
    }

    /** POST /api/albums/{uid}/assets — add one or many. */
    fun addToAlbum(uid: Long, assets: Collection<Long>): Int =
        changeAlbum("/api/albums/$uid/assets", "added", assets)

    /** POST /api/albums/{uid}/assets/remove — remove one or many. */
    fun removeFromAlbum(uid: Long, assets: Collection<Long>): Int =
        changeAlbum("/api/albums/$uid/assets/remove", "removed", assets)

    private fun changeAlbum(path: String, answer: String, assets: Collection<Long>): Int {
        var touched = 0
        // At most 2000 assets per request; the counts the server reports are summed.
        for (chunk in assets.chunked(2000)) {
            val body = buildJsonObject {
                put("assets", buildJsonArray { chunk.forEach { add(it) } })
            }
            val j = call(
                builder(path)
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build(),
            )
            // A response whose count is missing or not an integer adds 0. With 4500 assets three
            // requests go out, of 2000, 2000 and 500.
            touched += j[answer]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
        }
        return touched
    }

    /**
     * GET /api/assets/{uid} — only the `albums` key is read.
     */
    fun assetAlbums(assetUid: Long): List<AlbumRef> {
        val j = call(builder("/api/assets/$assetUid").get().build())
        return j["albums"]?.jsonArray?.map {
            val o = it.jsonObject
            AlbumRef(
                uid = o["al_uid"]!!.jsonPrimitive.content.toLong(),
                name = o["ald_name"]?.jsonPrimitive?.contentOrNull ?: "",
            )
        } ?: emptyList()
    }

    /** The URL that downloads a whole album as a zip. */
    fun albumZipUrl(uid: Long) = "$baseUrl/api/albums/$uid/zip"

    private fun album(o: JsonObject): Album {
        fun s(k: String) = o[k]?.jsonPrimitive?.contentOrNull
        // Counts and sizes go through Double like the asset fields. personal and canEdit are true
        // only when the value's text is exactly "true", so "1" or a missing key gives false.
        return Album(
            uid = o["al_uid"]!!.jsonPrimitive.content.toLong(),
            name = s("ald_name") ?: "",
            count = s("n")?.toDoubleOrNull()?.toInt() ?: 0,
            personal = s("personal") == "true",
            canEdit = s("canEdit") == "true",
            bytes = s("bytes")?.toDoubleOrNull()?.toLong() ?: 0,
        )
    }

    /** An HTTP client for loading images that carries the bearer token. */
    fun imageClient(): OkHttpClient = client.newBuilder()
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .apply { token?.let { header("Authorization", "Bearer $it") } }
                .header("X-Requested-With", "sample-gallery")
                .build()
            // header() replaces any existing value, so every image request carries the same two
            // headers that builder() adds, whatever the caller set.
            chain.proceed(req)
        }
        .build()

    /** GET /api/libraries — the libraries this phone can file into and browse. */
    fun libraries(): List<Library> {
        val j = call(builder("/api/libraries").get().build())
        return j["items"]?.jsonArray?.map {
            val o = it.jsonObject
            Library(
                uid = o["l_uid"]!!.jsonPrimitive.content.toInt(),
                code = o["code"]!!.jsonPrimitive.content,
                name = o["name"]!!.jsonPrimitive.content,
            )
        }.orEmpty()
    }

    /** GET /api/folders — one level of the library tree (names + counts). */
    fun folders(libraryUid: Int, parent: String): List<Folder> {
        val path = "/api/folders?library=$libraryUid" +
            if (parent.isNotBlank()) "&parent=" + java.net.URLEncoder.encode(parent, "UTF-8") else ""
        val j = call(builder(path).get().build())
        return j["items"]?.jsonArray?.map {
            val o = it.jsonObject
            Folder(
                name = o["name"]!!.jsonPrimitive.content,
                path = o["path"]!!.jsonPrimitive.content,
                count = o["count"]!!.jsonPrimitive.content.toInt(),
            )
        }.orEmpty()
    }

    /** POST /api/assets/{uid}/delete — move the asset to the bin. */
    fun deleteAsset(uid: Long) {
        call(builder("/api/assets/$uid/delete").post(EMPTY_JSON).build())
    }

    /** POST /api/assets/{uid}/restore — bring the asset back from the bin. */
    fun restoreAsset(uid: Long) {
        call(builder("/api/assets/$uid/restore").post(EMPTY_JSON).build())
    }

    /**
     * GET /api/shares — shares in both directions: made by this user and
     * received by this user.
     */
    fun shares(): Shares {
        val j = call(builder("/api/shares").get().build())
        fun s(o: JsonObject, k: String) = o[k]?.jsonPrimitive?.contentOrNull
        // A share with no "people" array gets an empty list.
        fun people(o: JsonObject) = (o["people"]?.jsonArray ?: emptyList()).map {
            val p = it.jsonObject
            SharedWith(p["u_uid"]!!.jsonPrimitive.content.toInt(), s(p, "name") ?: "",
                s(p, "canAnnotate") == "true")
        }
        val mine = j["sharedByMe"]?.jsonArray?.map {
            val o = it.jsonObject
            Share(o["sh_uid"]!!.jsonPrimitive.content.toLong(), s(o, "kind") ?: "folder",
                s(o, "name") ?: "", s(o, "folder") ?: "", people(o))
        } ?: emptyList()
        val shared = j["sharedWithMe"]?.jsonArray?.map {
            val o = it.jsonObject
            ReceivedShare(o["sh_uid"]!!.jsonPrimitive.content.toLong(), s(o, "name") ?: "",
                s(o, "by") ?: "", s(o, "canAnnotate") == "true")
        } ?: emptyList()
        return Shares(mine, shared)
    }

    /**
     * POST /api/shares — share one folder with a person. Returns who it was
     * shared with as the server reports it, or [withEmail] if it reports none.
     */
    fun shareFolder(libraryUid: Int, folder: String, withEmail: String, canAnnotate: Boolean): String {
        val body = buildJsonObject {
            put("kind", "folder")
            put("library", libraryUid)
            put("folder", folder)
            put("with", withEmail)
            put("canAnnotate", canAnnotate)
        }
        val j = call(
            builder("/api/shares")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build(),
        )
        return j["sharedWith"]?.jsonPrimitive?.contentOrNull ?: withEmail
    }

    /** DELETE /api/shares/{uid}?person= — end a share for one person. */
    fun stopSharing(shUid: Long, personUid: Int) {
        call(builder("/api/shares/$shUid?person=$personUid").delete().build())
    }

    /**
     * GET /api/sync/posters-needed — hashes of assets that still need a
     * poster, mapped to their asset uid. Entries missing either are skipped.
     */
    fun postersNeeded(): Map<String, Long> {
        val j = call(builder("/api/sync/posters-needed").get().build())
        // Built with toMap, so a hash listed twice keeps the uid of its last entry.
        return j["needed"]?.jsonArray?.mapNotNull {
            val o = it.jsonObject
            val hash = o["hash"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            val uid = o["a_uid"]?.jsonPrimitive?.contentOrNull?.toLongOrNull()
                ?: return@mapNotNull null
            hash to uid
        }.orEmpty().toMap()
    }

    /** PUT /api/sync/poster — upload a jpeg poster for one asset. */
    fun poster(assetUid: Long, jpeg: ByteArray) {
        call(
            builder("/api/sync/poster")
                .put(jpeg.toRequestBody("image/jpeg".toMediaType()))
                .header("X-Asset", assetUid.toString())
                .build(),
        )
    }

    companion object {
        /** Chunk size used when the server does not name one. */
        private const val DEFAULT_CHUNK_BYTES = 4 * 1024 * 1024
        /** Files larger than this use the resumable chunked transport. */
        const val RESUMABLE_ABOVE_BYTES = 8L * 1024 * 1024
        /**
         * How many times one upload may re-sync its offset with the server
         * before giving up; counted across the whole upload.
         */
        private const val OFFSET_CORRECTIONS = 3
    }
}
