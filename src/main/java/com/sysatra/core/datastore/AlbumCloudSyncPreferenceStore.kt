/*
 * Reads and writes the album cloud sync flag in its preferences store, using the default when no
 * value is stored. Readers either observe isEnabledFlow or query once with isEnabled. setEnabled
 * writes the flag and signals didChange only when the stored value actually changes.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.edit
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class AlbumCloudSyncPreferenceStore
    @Inject
    constructor(
        @param:ApplicationContext private val context: Context,
    ) {
        // One extra buffer slot lets tryEmit hand off a signal without suspending; with no
        // subscriber, the signal is lost.
        private val _didChange = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val didChange: SharedFlow<Unit> = _didChange.asSharedFlow()

        // distinctUntilChanged drops repeats, so rewriting the same value emits nothing.
        val isEnabledFlow: Flow<Boolean> =
            context.albumCloudSyncDataStore.data
                .map { prefs ->
                    prefs[AlbumCloudSyncPreferenceKeys.enabled] ?: AlbumCloudSyncPreferenceDefaults.isEnabled
                }.distinctUntilChanged()

        suspend fun isEnabled(): Boolean {
            val prefs = context.albumCloudSyncDataStore.data.first()
            return prefs[AlbumCloudSyncPreferenceKeys.enabled] ?: AlbumCloudSyncPreferenceDefaults.isEnabled
        }

        suspend fun setEnabled(enabled: Boolean) {
            // The value is read before the edit so that didChange fires only on a real change:
            // false to true emits, but true to true does not.
            val previous = isEnabled()
            context.albumCloudSyncDataStore.edit { prefs ->
                prefs[AlbumCloudSyncPreferenceKeys.enabled] = enabled
            }
            if (previous != enabled) {
                _didChange.tryEmit(Unit)
            }
        }

        suspend fun clearForTests() {
            context.albumCloudSyncDataStore.edit { it.clear() }
        }
    }
