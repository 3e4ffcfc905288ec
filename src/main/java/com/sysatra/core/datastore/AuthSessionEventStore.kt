/*
 * Persists only the most recent session-clear event in a preferences DataStore and reads it back.
 * recordClear overwrites all four keys in a single edit. lastClear rebuilds an
 * AuthSessionClearEvent from one snapshot of them.
 */
package com.sysatra.core.datastore

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class AuthSessionEventStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {

    private val dataStore = context.sessionEventDataStore
    private val atKey = stringPreferencesKey("last_clear_at_ms")
    private val reasonKey = stringPreferencesKey("last_clear_reason")
    private val detailKey = stringPreferencesKey("last_clear_detail")
    private val userIdKey = stringPreferencesKey("last_clear_user_id")

    /**
     * The timestamp is stored as a decimal string. The stored detail is cut to 500 characters and
     * the logged copy to 200. A null userId is saved as an empty string.
     */
    suspend fun recordClear(reason: String, detail: String = "", userId: String? = null) {
        context.sessionEventDataStore.edit { prefs ->
            prefs[atKey] = System.currentTimeMillis().toString()
            prefs[reasonKey] = reason
            prefs[detailKey] = detail.take(500)
            prefs[userIdKey] = userId.orEmpty()
        }
        Log.w("FNAuthSession", "clearEvent persisted reason=$reason userId=${userId.orEmpty()} detail=${detail.take(200)}")
    }

    suspend fun lastClear(): AuthSessionClearEvent? {
        val prefs = dataStore.data.first()
        // Returns null if the timestamp is missing or not a valid Long, or if no reason was
        // stored. Detail and userId fall back to empty.
        val atStr = prefs[atKey] ?: return null
        val at = atStr.toLongOrNull() ?: return null
        val reason = prefs[reasonKey] ?: return null
        return AuthSessionClearEvent(
            atEpochMs = at,
            reason = reason,
            detail = prefs[detailKey].orEmpty(),
            userId = prefs[userIdKey].orEmpty(),
        )
    }
}
