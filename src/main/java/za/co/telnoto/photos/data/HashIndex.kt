package za.co.telnoto.photos.data

import android.content.Context
import java.io.File
import java.util.HashMap
import java.util.HashSet

/**
 * Local memory of hashed, uploaded, placed and failed files, kept in plain text files in the app's files dir.
 *
 * `id:size:modified` → SHA-256 remembers the content hash of a file already read, so it isn't hashed again;
 * the other sets are keyed by that SHA-256.
 */
class HashIndex(context: Context) {

    private val hashFile = File(context.filesDir, "hashed.txt")
    private val doneFile = File(context.filesDir, "uploaded.txt")
    private val triedFile = File(context.filesDir, "attempts.txt")
    private val placedFile = File(context.filesDir, "placed.txt")

    private val hashes = HashMap<String, String>()   // stat key → sha256
    private val uploaded = HashSet<String>()         // sha256 already uploaded

    /** sha256 → failures so far. Persisted in attempts.txt. */
    private val attempts = HashMap<String, Int>()

    /** sha256 of content already placed. */
    private val placed = HashSet<String>()

    companion object {
        /** Failures after which an item counts as troubled. */
        const val GIVE_UP_AFTER = 5
    }

    init {
        if (hashFile.exists()) hashFile.forEachLine {
            val cut = it.lastIndexOf(' ')
            // Splits at the last space because the stat key holds none. A line with no space, or
            // with only a leading one, is skipped.
            if (cut > 0) hashes[it.substring(0, cut)] = it.substring(cut + 1)
        }
        if (doneFile.exists()) doneFile.forEachLine { if (it.length == 64) uploaded += it }
        if (placedFile.exists()) placedFile.forEachLine { if (it.length == 64) placed += it }
        if (triedFile.exists()) triedFile.forEachLine {
            val cut = it.lastIndexOf(' ')
            // Only lines whose hash part is exactly 64 characters count. An unreadable count loads
            // as 0.
            if (cut == 64) attempts[it.substring(0, cut)] = it.substring(cut + 1).toIntOrNull() ?: 0
        }
    }

    /** The stat guard: if these three match a file we hashed before, the content sha256 is taken as unchanged. */
    fun key(id: Long, size: Long, modified: Long) = "$id:$size:$modified"

    fun knownHash(key: String): String? = hashes[key]

    fun rememberHash(key: String, sha256: String) {
        // put returns the old value, so a line is appended only when the hash is new or changed.
        // On load, later lines overwrite earlier ones for the same key.
        if (hashes.put(key, sha256) != sha256) hashFile.appendText("$key $sha256\n")
    }

    fun isUploaded(sha256: String) = sha256 in uploaded

    fun rememberUploaded(sha256: String) {
        if (uploaded.add(sha256)) doneFile.appendText("$sha256\n")
    }

    val uploadedCount: Int get() = uploaded.size

    fun isPlaced(sha256: String) = sha256 in placed

    /** Remember the given hashes as placed, appending only the new ones to the file. */
    fun rememberPlaced(hashes: Collection<String>) {
        val fresh = hashes.filter { placed.add(it) }
        if (fresh.isNotEmpty()) placedFile.appendText(fresh.joinToString(separator = "\n", postfix = "\n"))
    }

    fun attemptsFor(sha256: String) = attempts[sha256] ?: 0

    fun recordFailure(sha256: String) {
        val next = attemptsFor(sha256) + 1
        attempts[sha256] = next
        // Appends rather than rewrites. On load the last line for a hash wins, so its newest count
        // is the one kept.
        triedFile.appendText("$sha256 $next\n")
    }

    /** Forget the failures of a file and rewrite the attempts file with what remains. */
    fun clearFailures(sha256: String) {
        if (attempts.remove(sha256) != null) {
            // Appending cannot express a removal, so the whole file is rewritten from what is left
            // in the map.
            triedFile.writeText(attempts.entries.joinToString("") { "${it.key} ${it.value}\n" })
        }
    }

    /** How many items have failed at least GIVE_UP_AFTER times. */
    val troubledCount: Int get() = attempts.values.count { it >= GIVE_UP_AFTER }

    /** Forget which content was uploaded; the local hashes are kept. */
    fun forgetServerState() {
        uploaded.clear()
        doneFile.delete()
    }
}
