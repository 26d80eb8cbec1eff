/*
 * Gives any Context access to one app-wide preferences DataStore named telnoto-photos.
 */
package za.co.telnoto.photos.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate creates the store once and reuses it, because two active stores on one file are not
 * allowed.
 */
internal val Context.store: DataStore<Preferences> by preferencesDataStore(name = "telnoto-photos")
