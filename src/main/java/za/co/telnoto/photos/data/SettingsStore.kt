/*
 * Reads and writes the app's preferences through the DataStore reached via context.store. The
 * config flow maps each stored snapshot into a Config and fills defaults for absent keys, so
 * collectors see every later edit as a new Config. Each save method writes its related keys in one
 * edit block, so they change together.
 */
package za.co.telnoto.photos.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * All app preferences in one DataStore, exposed as a single reactive [config] flow.
 */
class SettingsStore(private val context: Context) {

    val config: Flow<Config> = context.store.data.map { p ->
        Config(
            // Stored URLs that still point at the old host are moved to the new one.
            baseUrl = (p[Keys.baseUrl] ?: "").replace(OLD_HOST, NEW_HOST),
            token = p[Keys.token] ?: "",
            personName = p[Keys.personName] ?: "",
            libraryUid = p[Keys.libraryUid] ?: 0,
            libraryName = p[Keys.libraryName] ?: "",
            autoBackup = p[Keys.autoBackup] ?: false,
            wifiOnly = p[Keys.wifiOnly] ?: true,
            whileChargingOnly = p[Keys.whileChargingOnly] ?: false,
            lastRunAt = p[Keys.lastRunAt] ?: 0L,
            lastRunSummary = p[Keys.lastRunSummary] ?: "",
            folders = p[Keys.folders] ?: emptySet(),
            sort = p[Keys.sort] ?: "newest",
            lastAlbumUid = p[Keys.lastAlbumUid] ?: 0L,
        )
    }

    suspend fun savePairing(baseUrl: String, token: String, personName: String) {
        context.store.edit {
            it[Keys.baseUrl] = baseUrl.trimEnd('/')
            it[Keys.token] = token
            it[Keys.personName] = personName
        }
    }

    suspend fun saveLibrary(uid: Int, name: String) {
        context.store.edit {
            it[Keys.libraryUid] = uid
            it[Keys.libraryName] = name
        }
    }

    suspend fun savePreferences(auto: Boolean, wifiOnly: Boolean, chargingOnly: Boolean) {
        context.store.edit {
            it[Keys.autoBackup] = auto
            it[Keys.wifiOnly] = wifiOnly
            it[Keys.whileChargingOnly] = chargingOnly
        }
    }

    suspend fun saveFolders(folders: Set<String>) {
        context.store.edit { it[Keys.folders] = folders }
    }

    suspend fun saveSort(sort: String) {
        context.store.edit { it[Keys.sort] = sort }
    }

    suspend fun saveLastAlbum(uid: Long) {
        context.store.edit { it[Keys.lastAlbumUid] = uid }
    }

    suspend fun recordRun(summary: String) {
        context.store.edit {
            // The time is wall-clock milliseconds since the epoch, and lastRunAt reads as 0 until
            // the first run is recorded.
            it[Keys.lastRunAt] = System.currentTimeMillis()
            it[Keys.lastRunSummary] = summary
        }
    }

    suspend fun clear() {
        // Removes every key, so config then emits the defaults above.
        context.store.edit { it.clear() }
    }

    private companion object {
        @Deprecated("Only used to migrate stored base URLs")
        const val NEW_HOST = "https://photos.example"

        @Deprecated("Only used to migrate stored base URLs")
        const val OLD_HOST = "https://old-photos.example"
    }
}
