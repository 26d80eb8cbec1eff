/*
 * Declares one typed DataStore preference key for each Config field, each under the same name as
 * that field and with a matching type (Int, Long, Boolean, String or string set).
 */
package za.co.telnoto.photos.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/** Preference keys for the stored Config. */
object Keys {
    /**
     * DataStore stores values under these quoted names, so renaming one leaves values already
     * saved under the old name unread.
     */
    val baseUrl = stringPreferencesKey("baseUrl")
    val token = stringPreferencesKey("token")
    val personName = stringPreferencesKey("personName")
    /**
     * An int key, matching Config.libraryUid being an Int, whereas lastAlbumUid uses a long key.
     */
    val libraryUid = intPreferencesKey("libraryUid")
    val libraryName = stringPreferencesKey("libraryName")
    val autoBackup = booleanPreferencesKey("autoBackup")
    val wifiOnly = booleanPreferencesKey("wifiOnly")
    val whileChargingOnly = booleanPreferencesKey("whileChargingOnly")
    val lastRunAt = longPreferencesKey("lastRunAt")
    val lastRunSummary = stringPreferencesKey("lastRunSummary")
    val folders = stringSetPreferencesKey("folders")
    val sort = stringPreferencesKey("sort")
    val lastAlbumUid = longPreferencesKey("lastAlbumUid")
}
