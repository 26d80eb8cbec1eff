package za.co.telnoto.photos.work

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import za.co.telnoto.photos.data.Api
import za.co.telnoto.photos.data.HashIndex
import za.co.telnoto.photos.data.LocalItem
import za.co.telnoto.photos.data.MediaScanner
import za.co.telnoto.photos.data.SettingsStore
import java.util.concurrent.TimeUnit

/**
 * Uploads the phone's photos that the archive does not yet hold.
 */
class BackupWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        const val PERIODIC = "kiekie-backup-periodic"
        const val ONE_OFF = "kiekie-backup-now"
        const val CHANNEL = "backup"

        fun runNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<BackupWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP: tapping "back up now" twice should not start two runs.
            WorkManager.getInstance(context).enqueueUniqueWork(ONE_OFF, ExistingWorkPolicy.KEEP, request)
        }

        fun schedule(
            context: Context,
            enabled: Boolean,
            wifiOnly: Boolean,
            chargingOnly: Boolean,
            firstRunAfterHours: Long = 0
        ) {
            val wm = WorkManager.getInstance(context)
            // Only the periodic job is cancelled; a pending one-off run is left alone.
            if (!enabled) {
                wm.cancelUniqueWork(PERIODIC)
                return
            }
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                .setRequiresCharging(chargingOnly)
                .setRequiresBatteryNotLow(true)
                .build()
            wm.enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.UPDATE,
                PeriodicWorkRequestBuilder<BackupWorker>(6, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .setInitialDelay(firstRunAfterHours, TimeUnit.HOURS)
                    .build()
            )
        }

        // Keys of the progress and result Data.
        const val KEY_STAGE = "stage"
        const val KEY_DONE = "done"
        const val KEY_TOTAL = "total"
        const val KEY_UPLOADED = "uploaded"
        const val KEY_FILE_NAME = "fileName"
        const val KEY_FILE_SENT = "fileSent"
        const val KEY_FILE_TOTAL = "fileTotal"
        const val KEY_SUMMARY = "summary"

        /**
         * Largest file sent over a metered connection; bigger files wait for an unmetered one.
         */
        const val METERED_FILE_LIMIT = 25L * 1024 * 1024
    }

    /** Notification shown while the worker runs in the foreground. */
    override suspend fun getForegroundInfo(): ForegroundInfo = notification("Backing up photos", 0, 0)

    private fun notification(text: String, done: Int, total: Int): ForegroundInfo {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Photo backup", NotificationManager.IMPORTANCE_LOW)
        )
        val note = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setContentTitle("Kiekie")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .apply { if (total > 0) setProgress(total, done, false) }
            .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // Every call uses id 1, so each update replaces the same notification.
            ForegroundInfo(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(1, note)
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val settings = SettingsStore(applicationContext)
        val cfg = settings.config.first()
        // This is a failure, not a retry, because retrying cannot help until the phone is paired.
        if (!cfg.paired) return@withContext Result.failure(workDataOf(KEY_SUMMARY to "Not paired with an archive yet."))

        val api = Api(cfg.baseUrl, cfg.token)
        // Archive not reachable: try again later.
        if (!api.reachable()) return@withContext Result.retry()

        val cm = applicationContext.getSystemService(ConnectivityManager::class.java)
        // Without a ConnectivityManager the link counts as unmetered.
        val metered = cm?.isActiveNetworkMetered == true
        // On a metered connection, larger files wait for wi-fi; unmetered links have no ceiling.
        val sizeCeiling = if (metered) METERED_FILE_LIMIT else Long.MAX_VALUE

        val index = HashIndex(applicationContext)
        // Honour the folder selection; an empty selection means "everything". Items without a
        // bucket count as "Other".
        var items = MediaScanner.list(applicationContext)
        if (cfg.folders.isNotEmpty()) {
            // Items with a blank bucket match a selection containing "Other".
            items = items.filter { it.bucket.ifBlank { "Other" } in cfg.folders }
        }
        // An empty list counts as success, so the job does not retry.
        if (items.isEmpty()) {
            settings.recordRun("Nothing on the phone to back up.")
            return@withContext Result.success(workDataOf(KEY_SUMMARY to "Nothing to back up."))
        }

        setForeground(notification("Checking ${items.size} photos", 0, items.size))

        // 1. Fingerprint everything; hashes are cached across runs in the index.
        val metaByHash = LinkedHashMap<String, String>() // hash -> cache key
        val itemByHash = HashMap<String, LocalItem>()
        var hashed = 0
        for (item in items) {
            // Stopping returns retry; hashes found so far are already cached in the index.
            if (isStopped) return@withContext Result.retry()
            // The key includes size and modification time, so an edited file gets a new key and is
            // hashed again.
            val key = index.key(item.id, item.size, item.modified)
            val sha = index.knownHash(key)
                ?: MediaScanner.sha256(applicationContext, item.uri)?.also { index.rememberHash(key, it) }
                ?: continue
            metaByHash[sha] = key
            // The same content found twice keeps the first item, so each hash is uploaded once.
            itemByHash.putIfAbsent(sha, item)
            hashed++
            if (hashed % 50 == 0) {
                setProgress(workDataOf(KEY_STAGE to "hashing", KEY_DONE to hashed, KEY_TOTAL to items.size))
                setForeground(notification("Checking photos", hashed, items.size))
            }
        }

        // 2. Ask the archive which of the hashes not yet known as uploaded it is missing;
        //    the rest are remembered as uploaded.
        val unknown = itemByHash.keys.filter { !index.isUploaded(it) }
        val missing = mutableSetOf<String>()
        try {
            // Batches of 1000 hashes: 2500 unknown hashes make three requests of 1000, 1000 and
            // 500.
            for (chunk in unknown.chunked(1000)) {
                if (isStopped) return@withContext Result.retry()
                val absent = api.missing(chunk)
                missing.addAll(absent)
                // Hashes the archive already holds are marked uploaded, so later runs do not ask
                // about them again.
                chunk.filter { it !in absent }.forEach(index::rememberUploaded)
            }
        } catch (e: Exception) {
            settings.recordRun("Could not reach the archive: ${e.message}")
            return@withContext Result.retry()
        }

        // 2b. Tell the archive where these photos live on the phone: every hash it already holds
        //    but has never been given a folder for. Runs even when there is nothing to upload.
        try {
            // This runs after step 2, so it includes hashes just found on the archive.
            val unplaced = itemByHash.entries.filter { index.isUploaded(it.key) && !index.isPlaced(it.key) }
            for (chunk in unplaced.chunked(1000)) {
                if (isStopped) return@withContext Result.retry()
                setProgress(workDataOf(KEY_STAGE to "sorting"))
                api.placeFolders(chunk.map { (hash, meta) -> Triple(hash, meta.bucket, meta.ownerPackage) })
                // Marked per chunk, so a failure in a later chunk keeps the folders already
                // reported.
                index.rememberPlaced(chunk.map { it.key })
            }
        } catch (e: Exception) {
            // Folder info is advice; a failure here must not stop the upload.
            Log.w("BackupWorker", "could not report folders this time: ${e.message}")
        }

        // Returning here skips step 4, so posters the archive asks for are only sent on runs that
        // have something to upload.
        if (missing.isEmpty()) {
            val summary = "Everything is backed up (${index.uploadedCount} photos)."
            settings.recordRun(summary)
            return@withContext Result.success(workDataOf(KEY_SUMMARY to summary))
        }

        // 3. Upload. Files over the size ceiling are deferred, not counted as failures.
        var uploaded = 0
        var failed = 0
        var deferred = 0
        var postersAdded = 0
        // Hashes that have failed five times or more are skipped and counted; the rest go in
        // order of fewest previous attempts.
        val stuck = missing.count { index.attemptsFor(it) >= HashIndex.GIVE_UP_AFTER }
        // Fewest attempts go first, so new files are not held up behind ones that keep failing.
        val queue = missing
            .filter { index.attemptsFor(it) < HashIndex.GIVE_UP_AFTER }
            .sortedBy { index.attemptsFor(it) }
        var i = 0
        while (i < queue.size) {
            if (isStopped) return@withContext Result.retry()
            // i is bumped before the upload, so it counts from 1: with a queue of 40, the third
            // file shows "Sending 3 of 40" and reports 2 done.
            val hash = queue[i++]
            val item = itemByHash[hash] ?: continue
            // Deferred files do not record a failure, so waiting for wi-fi never pushes a hash
            // towards the five-attempt cut-off.
            if (item.size > sizeCeiling) {
                deferred++
                continue
            }
            // A failed notification update must not abort the upload, so its exception is dropped
            // here.
            runCatching { setForeground(notification("Sending ${i} of ${queue.size}", i - 1, queue.size)) }
            setProgress(workDataOf(
                KEY_STAGE to "uploading", KEY_DONE to i - 1, KEY_TOTAL to queue.size, KEY_UPLOADED to uploaded
            ))
            try {
                val sent = api.upload(
                    resolver = applicationContext.contentResolver,
                    uri = item.uri,
                    fileName = item.name,
                    sha256 = hash,
                    byteSize = item.size,
                    libraryUid = cfg.libraryUid,
                    sourceBucket = item.bucket,
                    sourcePackage = item.ownerPackage,
                    onProgress = { sent, total ->
                        // High-frequency per-file progress.
                        setProgressAsync(workDataOf(
                            KEY_STAGE to "uploading", KEY_DONE to i - 1, KEY_TOTAL to queue.size,
                            KEY_UPLOADED to uploaded, KEY_FILE_NAME to item.name,
                            KEY_FILE_SENT to sent, KEY_FILE_TOTAL to total
                        ))
                    }
                )
                // Videos also get a poster frame, best-effort.
                sent.assetUid?.let { uid ->
                    if (item.isVideo) {
                        // A poster failure is swallowed, so the upload still counts as sent.
                        runCatching {
                            MediaScanner.posterFrame(applicationContext, item.uri)
                                ?.let { api.poster(uid, it) }
                        }
                    }
                }
                // The hash is marked uploaded before its failures are cleared.
                index.rememberUploaded(hash)
                index.clearFailures(hash) // it got through; whatever happened before is forgotten
                uploaded++
            } catch (e: Exception) {
                failed++
                index.recordFailure(hash)
                // Ten failures with nothing sent: stop now and retry later.
                if (failed >= 10 && uploaded == 0) {
                    settings.recordRun("Could not send anything just now — will try again.")
                    return@withContext Result.retry()
                }
            }
        }

        // 4. Send the poster frames the archive asks for. Best-effort.
        runCatching {
            val asked = api.postersNeeded()
            for ((hash, assetUid) in asked) {
                // Stopping here still returns success with the summary of what was sent.
                if (isStopped) break
                val frame = itemByHash[hash]?.let { MediaScanner.posterFrame(applicationContext, it.uri) }
                    ?: continue
                runCatching { api.poster(assetUid, frame) }.onSuccess { postersAdded++ }
            }
        }

        val summary = buildString {
            append("Sent $uploaded ${if (uploaded == 1) "photo" else "photos"}")
            if (failed > 0) append(", $failed could not be sent")
            if (postersAdded > 0) append(", $postersAdded video preview${if (postersAdded == 1) "" else "s"}")
            append(".")
            if (deferred > 0) append(" $deferred large ${if (deferred == 1) "file is" else "files are"} waiting for wi-fi.")
            // Stuck files are counted only in this sentence; they add nothing to failed.
            if (stuck > 0) append(
                " $stuck ${if (stuck == 1) "file keeps" else "files keep"} failing and ${if (stuck == 1) "is" else "are"} being skipped — usually too large for this connection."
            )
        }
        settings.recordRun(summary)
        Result.success(workDataOf(KEY_SUMMARY to summary, KEY_UPLOADED to uploaded))
    }
}
