/*
 * Keeps a persisted set of album ids marked as contribution targets under one string-set key in
 * albumSharedCacheDataStore. mark and unmark rewrite that set inside an edit block, and contains
 * and albumIds read the first snapshot of the data flow.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class AlbumContributeTargetStore @Inject constructor(
    @ApplicationContext private val context: Context
) {
    private val targetsKey = stringSetPreferencesKey("contribute_target_album_ids")

    suspend fun mark(albumId: String) {
        // Blank ids are ignored, so mark never stores them and unmark never tries to remove them.
        if (albumId.isBlank()) return
        context.albumSharedCacheDataStore.edit { prefs ->
            val current = prefs[targetsKey] ?: emptySet()
            // Copies the set into a mutable one before adding, so marking the same id twice still
            // leaves one entry.
            prefs[targetsKey] = current.toMutableSet().apply { add(albumId) }
        }
    }

    suspend fun contains(albumId: String): Boolean {
        val current = context.albumSharedCacheDataStore.data.first()[targetsKey] ?: emptySet()
        return current.contains(albumId)
    }

    suspend fun unmark(albumId: String) {
        if (albumId.isBlank()) return
        context.albumSharedCacheDataStore.edit { prefs ->
            val current = prefs[targetsKey] ?: emptySet()
            val next = current.toMutableSet()
            // Writes back only when the id was present, so unmarking an absent id leaves the
            // stored set as it was.
            if (next.remove(albumId)) {
                prefs[targetsKey] = next
            }
        }
    }

    suspend fun albumIds(): Set<String> {
        return context.albumSharedCacheDataStore.data.first()[targetsKey] ?: emptySet()
    }
}
