/*
 * Keeps per-profile settings in a Preferences DataStore: toggles for biometric locking of hidden
 * items, screenshot hiding, a one-time completion flag, AI collection notifications, and per-user
 * consent to auto-save originals. Reads are Flows mapped over profileDataStore.data or one-shot
 * suspend reads through first(), and writes go through edit. Auto-save consent is keyed by the
 * user id from sessionDataStore, and the auto-save accessors call claimOriginalLegacy first, so
 * that the older device-wide decision moves to a user before the per-user keys are read. Consent
 * windows are a JSON array of [startMs, endMs] pairs in which an end of 0 marks a window that is
 * still open.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest

@Singleton
class ProfilePreferencesStore @Inject constructor(
    @ApplicationContext internal val context: Context
) {
    internal val requireBiometricForHiddenKey = booleanPreferencesKey("require_biometric_for_hidden")
    internal val alwaysHideScreenshotsKey = booleanPreferencesKey("always_hide_screenshots")
    private val hasShownFirstCompletionKey = booleanPreferencesKey("library_scan_first_completion_shown")
    private val originalAutoSaveConsentKey = booleanPreferencesKey("original_auto_save_consent")
    /**
     * These two device-wide keys and the consent key above are only read by claimOriginalLegacy,
     * which copies them to one user.
     */
    private val originalAutoSaveHasDecisionKey = booleanPreferencesKey("original_auto_save_has_decision")
    /**
     * Holds the user id that claimed the legacy decision; once set, no other user can claim it.
     */
    private val originalLegacyOwnerKey = stringPreferencesKey("original_auto_save_legacy_owner")
    /** Consent, decision and active windows are stored per user id. */
    internal fun originalConsentKey(userId: String) = booleanPreferencesKey("original_auto_save_consent_v2_$userId")
    internal fun originalDecisionKey(userId: String) = booleanPreferencesKey("original_auto_save_decision_v2_$userId")
    private fun originalWindowsKey(userId: String) = stringPreferencesKey("original_auto_save_windows_v2_$userId")
    /**
     * An absent user id becomes an empty string, which every caller rejects through isBlank or
     * ifBlank.
     */
    private suspend fun originalUserId(): String = context.sessionDataStore.data.first()[androidx.datastore.preferences.core.stringPreferencesKey("user_id")].orEmpty()

    /** Moves the legacy device-wide decision to this user, once, if no user has claimed it yet. */
    internal suspend fun claimOriginalLegacy(userId: String) {
        if (userId.isBlank()) return
        val current = context.profileDataStore.data.first()
        // This unlocked read only skips the write when there is nothing to migrate.
        if (current[originalDecisionKey(userId)] != null || current[originalLegacyOwnerKey] != null || current[originalAutoSaveHasDecisionKey] != true) return
        // The same conditions are checked again inside the transaction because another caller may
        // have claimed the decision between the read and the edit.
        context.profileDataStore.edit { prefs ->
            if (prefs[originalLegacyOwnerKey] != null || prefs[originalDecisionKey(userId)] != null || prefs[originalAutoSaveHasDecisionKey] != true) return@edit
            val enabled = prefs[originalAutoSaveConsentKey] == true
            prefs[originalLegacyOwnerKey] = userId
            prefs[originalDecisionKey(userId)] = true
            prefs[originalConsentKey(userId)] = enabled
            // A legacy consent opens a window that starts at the moment of migration, e.g. a claim
            // at 1000 stores [[1000,0]].
            if (enabled) {
                prefs[originalWindowsKey(userId)] = org.json.JSONArray().put(
                    org.json.JSONArray().put(System.currentTimeMillis()).put(0L)
                ).toString()
            }
        }
    }

    /** Biometric lock preference for hidden items. Defaults to false. */
    val requireBiometricForHiddenFlow: Flow<Boolean> = context
        .profileDataStore
        .data
        .map { it[requireBiometricForHiddenKey] == true }

    /** Screenshot protection preference. Defaults to true. */
    val alwaysHideScreenshotsFlow: Flow<Boolean> = context
        .profileDataStore
        .data
        .map { it[alwaysHideScreenshotsKey] != false }

    suspend fun isRequireBiometricForHidden(): Boolean =
        context.profileDataStore.data.first()[requireBiometricForHiddenKey] == true

    suspend fun setRequireBiometricForHidden(enabled: Boolean) {
        context.profileDataStore.edit { it[requireBiometricForHiddenKey] = enabled }
    }

    suspend fun isAlwaysHideScreenshots(): Boolean =
        context.profileDataStore.data.first()[alwaysHideScreenshotsKey] != false

    suspend fun setAlwaysHideScreenshots(enabled: Boolean) {
        context.profileDataStore.edit { it[alwaysHideScreenshotsKey] = enabled }
    }

    suspend fun hasShownFirstCompletionMoment(): Boolean =
        context.profileDataStore.data.first()[hasShownFirstCompletionKey] == true

    suspend fun setHasShownFirstCompletionMoment(shown: Boolean) {
        context.profileDataStore.edit { it[hasShownFirstCompletionKey] = shown }
    }

    /**
     * When user_id changes, transformLatest cancels the previous user's consent flow.
     * distinctUntilChanged keeps unrelated session writes from rerunning the claim.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val originalAutoSaveEnabledFlow: Flow<Boolean> = context
        .sessionDataStore.data
        .map { it[androidx.datastore.preferences.core.stringPreferencesKey("user_id")].orEmpty() }
        .distinctUntilChanged()
        .transformLatest { userId ->
            if (userId.isNotBlank()) claimOriginalLegacy(userId)
            // For a blank id the claim is skipped and the flow still emits whatever is stored
            // under that key, which is false when nothing is stored.
            emitAll(context.profileDataStore.data.map { it[originalConsentKey(userId)] == true })
        }

    suspend fun hasOriginalAutoSaveDecision(): Boolean {
        val userId = originalUserId().ifBlank { return false }
        claimOriginalLegacy(userId)
        return context.profileDataStore.data.first()[originalDecisionKey(userId)] == true
    }

    suspend fun isOriginalAutoSaveEnabled(): Boolean {
        val userId = originalUserId().ifBlank { return false }
        claimOriginalLegacy(userId)
        return context.profileDataStore.data.first()[originalConsentKey(userId)] == true
    }

    /**
     * True only while [expectedUserId] is the signed-in user, that user has consented and the
     * policy allows [createdAt] against the user's stored consent windows.
     */
    suspend fun isOriginalAutoSaveEnabledFor(createdAt: String?, expectedUserId: String?): Boolean {
        val userId = originalUserId()
        // A signed-out state or a different signed-in user gives false before anything is migrated
        // or read.
        if (userId.isBlank() || userId != expectedUserId) return false
        claimOriginalLegacy(userId)
        val prefs = context.profileDataStore.data.first()
        // The user id is read again after the suspending calls, so a sign-in change during them
        // yields false.
        if (originalUserId() != expectedUserId) return false
        if (prefs[originalConsentKey(userId)] != true) return false
        // A null or unparsable timestamp throws inside runCatching and yields false.
        val assetCreatedMs = runCatching { Instant.parse(createdAt).toEpochMilli() }.getOrNull() ?: return false
        val windows = runCatching {
            val arr = org.json.JSONArray(prefs[originalWindowsKey(userId)] ?: "[]")
            // A pair with a missing start gets Long.MAX_VALUE and a missing end gets 0, so that
            // pair reads as an open window starting at the largest time. Entries that are not
            // arrays are dropped.
            buildList { for (i in 0 until arr.length()) { val w = arr.optJSONArray(i); if (w != null) add(w.optLong(0, Long.MAX_VALUE) to w.optLong(1, 0L)) } }
        }.getOrElse { return false }
        // Consent is passed as true because it was checked above, and the timestamp and windows go
        // to the policy.
        return OriginalAutoSavePolicy.allows(true, assetCreatedMs, windows)
    }

    suspend fun setOriginalAutoSaveEnabled(enabled: Boolean, expectedUserId: String? = null) {
        val userId = originalUserId().ifBlank { return }
        // A null expectedUserId turns off the user check, so the write goes to whoever is signed
        // in.
        if (expectedUserId != null && userId != expectedUserId) return
        claimOriginalLegacy(userId)
        context.profileDataStore.edit { prefs ->
            val wasEnabled = prefs[originalConsentKey(userId)] == true
            // A stored array that cannot be parsed is replaced by an empty one, which drops the
            // earlier windows.
            val arr = runCatching { org.json.JSONArray(prefs[originalWindowsKey(userId)] ?: "[]") }.getOrDefault(org.json.JSONArray())
            // Only a change from off to on opens a window, so setting the same value twice adds
            // nothing.
            if (enabled && !wasEnabled) arr.put(org.json.JSONArray().put(System.currentTimeMillis()).put(0L))
            if (!enabled && wasEnabled && arr.length() > 0) {
                val last = arr.optJSONArray(arr.length() - 1)
                // Only an open last window is closed, e.g. [[1000,0]] turned off at 5000 becomes
                // [[1000,5000]].
                if (last != null && last.optLong(1, 0L) == 0L) last.put(1, System.currentTimeMillis())
            }
            prefs[originalWindowsKey(userId)] = arr.toString()
            // Any explicit call records a decision, including a choice to stay disabled.
            prefs[originalDecisionKey(userId)] = true
            prefs[originalConsentKey(userId)] = enabled
        }
    }

    /** AI collection notification preference. Defaults to on. */
    internal val aiCollectionNotifyKey = booleanPreferencesKey("ai_collection_notify_enabled")

    /**
     * Like the screenshot setting, this reads true unless false has been stored.
     */
    val aiCollectionNotifyEnabledFlow: Flow<Boolean> = context
        .profileDataStore
        .data
        .map { it[aiCollectionNotifyKey] != false }

    suspend fun setAiCollectionNotifyEnabled(enabled: Boolean) {
        context.profileDataStore.edit { it[aiCollectionNotifyKey] = enabled }
    }
}
