/*
 * Stores each album's SharedAlbumSnapshotEntry list as a single JSON string in
 * albumSharedCacheDataStore, with one key per album id. Every write replaces the album's whole
 * list rather than merging into it.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Singleton
class SharedAlbumSnapshotStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val json = Json { ignoreUnknownKeys = true }

    private fun key(albumId: String): Preferences.Key<String> =
        stringPreferencesKey("shared_snapshot_${albumId}")

    suspend fun replaceAll(albumId: String, entries: List<SharedAlbumSnapshotEntry>) {
        context.albumSharedCacheDataStore.edit { prefs ->
            if (entries.isEmpty()) {
                prefs.remove(key(albumId))
            } else {
                prefs[key(albumId)] = json.encodeToString(entries)
            }
        }
    }

    suspend fun deleteAll(albumId: String) {
        context.albumSharedCacheDataStore.edit { prefs ->
            prefs.remove(key(albumId))
        }
    }
}
