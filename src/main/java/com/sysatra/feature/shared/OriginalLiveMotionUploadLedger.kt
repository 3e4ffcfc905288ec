/*
 * Records which photo items of original requests are settled, as "requestId|fingerprintId" strings
 * in one string set in a Preferences DataStore. It combines that set with the request's own
 * rejection and unfulfillable state to decide whether upload work is still needed.
 */
package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.sysatra.core.model.OriginalRequestDto
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class OriginalLiveMotionUploadLedger @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val settledKey: Preferences.Key<Set<String>> = stringSetPreferencesKey(STORAGE_KEY)

    /**
     * Rejection wins first and never needs work; an unfulfillable photo needs work only when
     * retryUnfulfillable is true; any other photo needs work until markSettled has stored its
     * pair.
     */
    suspend fun needsPhotographerUploadWork(
        request: OriginalRequestDto,
        fingerprintId: String,
        retryUnfulfillable: Boolean = false,
    ): Boolean {
        if (request.isPhotoRejected(fingerprintId)) return false
        if (request.isPhotoUnfulfillable(fingerprintId)) return retryUnfulfillable
        return !isSettled(request.requestId, fingerprintId)
    }

    suspend fun isSettled(requestId: String, fingerprintId: String): Boolean =
        settled().contains(itemKey(requestId, fingerprintId))

    suspend fun markSettled(requestId: String, fingerprintId: String) {
        // Blank ids are ignored, so no key with an empty part is stored.
        if (requestId.isBlank() || fingerprintId.isBlank()) return
        // The read and the write happen in one edit transaction, and adding an existing key leaves
        // the set unchanged.
        context.originalLiveMotionLedgerDataStore.edit { prefs ->
            prefs[settledKey] = settledUnlocked(prefs) + itemKey(requestId, fingerprintId)
        }
    }

    suspend fun clear() {
        context.originalLiveMotionLedgerDataStore.edit { prefs ->
            prefs.remove(settledKey)
        }
    }

    /**
     * A missing key reads as an empty set, so nothing counts as settled.
     */
    private suspend fun settled(): Set<String> =
        context.originalLiveMotionLedgerDataStore.data.first()[settledKey].orEmpty()

    private fun settledUnlocked(prefs: Preferences): Set<String> = prefs[settledKey].orEmpty()

    /**
     * For example, "r1" and "f9" give "r1|f9".
     */
    private fun itemKey(requestId: String, fingerprintId: String) = "$requestId|$fingerprintId"

    private companion object {
        const val STORAGE_KEY = "settled_v1"
    }
}
