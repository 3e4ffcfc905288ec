/*
 * Keeps a per-album boolean flag in the shared album cache DataStore that records whether the
 * contributor notice was shown. The key is built from the album id, and a missing flag, or one
 * that is not true, means the notice should be shown.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class ContributorPermissionNoticeStore @Inject constructor(
    @ApplicationContext private val context: Context
) {

    private fun key(albumId: String) = booleanPreferencesKey("contributor_notice_$albumId")

    /**
     * Reads one snapshot with first(), so a stored false also counts as not shown.
     */
    suspend fun shouldShow(albumId: String): Boolean =
        context.albumSharedCacheDataStore.data.first()[key(albumId)] != true

    suspend fun markShown(albumId: String) {
        context.albumSharedCacheDataStore.edit { prefs -> prefs[key(albumId)] = true }
    }

    // A missing flag means the notice is still pending.
    suspend fun markPending(albumId: String) {
        context.albumSharedCacheDataStore.edit { prefs -> prefs.remove(key(albumId)) }
    }

    suspend fun clear(albumId: String) {
        context.albumSharedCacheDataStore.edit { prefs -> prefs.remove(key(albumId)) }
    }
}
