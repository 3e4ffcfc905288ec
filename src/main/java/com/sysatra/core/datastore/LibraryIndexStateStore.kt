/*
 * Keeps library-indexing state in one Preferences DataStore: a completed media count, a
 * duplicate-cluster revision, the fields of a scan in progress, and a raw pause-state string. Each
 * read takes the first snapshot of the data flow, and each write is one edit transaction. Marking
 * completion records the count and drops the scan progress keys in the same edit. The pause-state
 * string is kept apart from the progress keys, and clearing progress does not remove it.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one DataStore per process for this file name, and every method below reads
 * and writes through it.
 */
private val Context.libraryIndexDataStore by preferencesDataStore(name = "sysatra_library_index")

@Singleton
class LibraryIndexStateStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : LibraryScanProgressPersistence {

    suspend fun getCompletedMediaCount(): Int {
        val prefs = context.libraryIndexDataStore.data.first()
        // A missing key reads as 0, so a store that was never marked complete returns the same
        // value as one completed with zero media.
        return prefs[completedMediaCountKey] ?: 0
    }

    suspend fun markCompleted(mediaCount: Int) {
        context.libraryIndexDataStore.edit { prefs ->
            prefs[completedMediaCountKey] = mediaCount
            // Because this runs inside the same edit, the new count and the removal of progress
            // commit together or not at all.
            clearScanProgressKeys(prefs)
        }
    }

    suspend fun clearCompleted() {
        // Only the count is removed; the scan progress keys and the cluster revision stay as they
        // are.
        context.libraryIndexDataStore.edit { prefs ->
            prefs.remove(completedMediaCountKey)
        }
    }

    suspend fun getPhashDupClusterRevision(): Int {
        val prefs = context.libraryIndexDataStore.data.first()
        return prefs[phashDupClusterRevisionKey] ?: 0
    }

    suspend fun markPhashDupClusterRevision(revision: Int) {
        context.libraryIndexDataStore.edit { prefs ->
            prefs[phashDupClusterRevisionKey] = revision
        }
    }

    // Only a scan with a known total that is running, paused or finalizing counts as progress.
    override suspend fun getScanProgress(): PersistedScanProgress? {
        val prefs = context.libraryIndexDataStore.data.first()
        // If no total was ever saved, there is no scan to resume.
        val total = prefs[scanTotalKey] ?: return null
        // A saved total of 0 is discarded even when the running flag is true.
        if (total <= 0) return null
        val running = prefs[scanIsRunningKey] == true
        val paused = prefs[scanIsPausedKey] == true
        val finalizing = prefs[scanIsFinalizingKey] == true
        if (!running && !paused && !finalizing) return null
        return PersistedScanProgress(
            running,
            paused,
            finalizing,
            prefs[scanProcessedKey] ?: 0,
            total,
            prefs[scanStartedAtKey] ?: 0L,
        )
    }

    override suspend fun saveScanProgress(progress: PersistedScanProgress) {
        // All six progress fields are written in one edit, and the pause-state string is left
        // unchanged.
        context.libraryIndexDataStore.edit { prefs ->
            prefs[scanIsRunningKey] = progress.isRunning
            prefs[scanIsPausedKey] = progress.isPaused
            prefs[scanIsFinalizingKey] = progress.isFinalizing
            prefs[scanProcessedKey] = progress.processedCount
            prefs[scanTotalKey] = progress.totalCount
            prefs[scanStartedAtKey] = progress.startedAtMillis
        }
    }

    override suspend fun clearScanProgress() {
        context.libraryIndexDataStore.edit { prefs ->
            clearScanProgressKeys(prefs)
        }
    }

    override suspend fun getPauseStateRaw(): String? {
        val prefs = context.libraryIndexDataStore.data.first()
        return prefs[scanPauseStateKey]
    }

    override suspend fun savePauseStateRaw(raw: String) {
        context.libraryIndexDataStore.edit { prefs ->
            prefs[scanPauseStateKey] = raw
        }
    }

    // This removes only the six progress keys, leaving the pause state, completed count and
    // revision in place.
    private fun clearScanProgressKeys(prefs: MutablePreferences) {
        prefs.remove(scanIsRunningKey)
        prefs.remove(scanIsPausedKey)
        prefs.remove(scanIsFinalizingKey)
        prefs.remove(scanProcessedKey)
        prefs.remove(scanTotalKey)
        prefs.remove(scanStartedAtKey)
    }

    // These strings are the stored key names, so renaming one orphans values already on disk.
    private companion object {
        val completedMediaCountKey = intPreferencesKey("library_index_completed_media_count")
        val phashDupClusterRevisionKey = intPreferencesKey("phash_dup_cluster_revision")
        val scanIsRunningKey = booleanPreferencesKey("scan_is_running")
        val scanIsPausedKey = booleanPreferencesKey("scan_is_paused")
        val scanIsFinalizingKey = booleanPreferencesKey("scan_is_finalizing")
        val scanProcessedKey = intPreferencesKey("scan_processed_count")
        val scanTotalKey = intPreferencesKey("scan_total_count")
        val scanStartedAtKey = longPreferencesKey("scan_started_at")
        val scanPauseStateKey = stringPreferencesKey("scan_pause_state")
    }
}
