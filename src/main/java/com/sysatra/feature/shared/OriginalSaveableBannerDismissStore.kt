/*
 * Keeps a per-user record of fingerprints whose saveable-original banner was dismissed, stored as
 * one string set in a Preferences DataStore. The suspend queries read a single snapshot with
 * first(), while dismissedKeysFlow streams each change. dismiss only adds entries, and no method
 * here removes them.
 */
package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

@Singleton
class OriginalSaveableBannerDismissStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val storageKey = stringSetPreferencesKey("dismissed_v1")

    /**
     * Emits the stored composite keys rather than bare fingerprint IDs, and an empty set before
     * anything has been saved.
     */
    val dismissedKeysFlow: Flow<Set<String>> = context.originalSaveableBannerDismissDataStore.data.map { prefs ->
        prefs[storageKey].orEmpty()
    }

    suspend fun isDismissed(userId: String, fingerprintId: String): Boolean {
        // Blank IDs are never stored, so they return false without reading the store.
        if (userId.isBlank() || fingerprintId.isBlank()) return false
        val prefs = context.originalSaveableBannerDismissDataStore.data.first()
        return prefs[storageKey].orEmpty().contains(key(userId, fingerprintId))
    }

    suspend fun dismissedAmong(userId: String, fingerprintIds: Collection<String>): Set<String> {
        if (userId.isBlank() || fingerprintIds.isEmpty()) return emptySet()
        val prefs = context.originalSaveableBannerDismissDataStore.data.first()
        val stored = prefs[storageKey].orEmpty()
        // Example: user u, IDs [a, b, a] and stored {u|a, v|b} give {a}, since duplicates collapse
        // and other users' entries never match.
        return fingerprintIds
            .filter { it.isNotBlank() && stored.contains(key(userId, it)) }
            .toSet()
    }

    suspend fun dismiss(userId: String, fingerprintIds: Collection<String>) {
        if (userId.isBlank() || fingerprintIds.isEmpty()) return
        context.originalSaveableBannerDismissDataStore.edit { prefs ->
            val current = prefs[storageKey].orEmpty().toMutableSet()
            fingerprintIds.forEach { fp ->
                if (fp.isNotBlank()) current += key(userId, fp)
            }
            // Inside edit the read-modify-write runs as one transaction, so concurrent dismiss
            // calls do not lose each other's entries.
            prefs[storageKey] = current
        }
    }

    // Stored entries are scoped per user as "<userId>|<fingerprintId>".
    private fun key(userId: String, fingerprintId: String): String = "$userId|$fingerprintId"
}
