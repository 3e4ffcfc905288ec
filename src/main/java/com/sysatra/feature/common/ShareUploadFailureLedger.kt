/*
 * Backs the failure ledger with a Preferences DataStore and an in-memory map mirroring the active
 * user's entries. Each public call takes the mutex, and ensureLoadedLocked reloads the map when
 * the user id differs from the last load. Each mutation then rewrites the whole map through
 * persistLocked as a JSON array. Methods ending in Locked assume the mutex is already held. Every
 * hard-failure query uses a cap of five attempts, and the companion's encode and decode define the
 * stored format.
 */
package com.sysatra.feature.common

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.datastore.AuthTokenStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * One DataStore for the named file, shared by all users and separated by per-user keys.
 */
internal val Context.shareUploadFailureDataStore: DataStore<Preferences> by preferencesDataStore(name = "sysatra_share_upload_failure_ledger")

/**
 * Local, per-user ledger of uploads that could not be finished, persisted in DataStore as a
 * JSON string under a key per user. When the active user changes, the entries of the new user
 * are loaded in place of the previous ones.
 *
 * Access is serialized with a [Mutex].
 */
@Singleton
class ShareUploadFailureLedger
    @Inject
    constructor(
        @ApplicationContext private val context: Context,
        private val authTokenStore: AuthTokenStore,
    ) {
        private val mutex = Mutex()
        // User whose entries are held in entries; null before the first load or after getUserId
        // returned null.
        private var loadedUserId: String? = null
        private var entries: MutableMap<String, ShareUploadFailureEntry> = mutableMapOf()

        /**
         * Records one failed attempt for [localId]. The first failure whose
         * [ShareUploadErrorClassifier.isPermanent] is true marks the entry permanent; it stays so afterwards.
         */
        suspend fun record(
            localId: String,
            error: Throwable,
            forcePermanent: Boolean = false,
            cloudQuotaAudience: String? = null,
        ) {
            if (localId.isBlank()) return
            mutex.withLock {
                ensureLoadedLocked()
                val existing = entries[localId]
                // Permanence is sticky: once true it stays true even when a later error is
                // retryable.
                val permanent = (existing?.permanent == true) || forcePermanent || ShareUploadErrorClassifier.isPermanent(error)
                // Audience precedence: the explicit argument, then the stored value, then
                // "billable_owner" when this error is a quota failure, otherwise null.
                val quotaAudience = cloudQuotaAudience
                    ?: existing?.cloudQuotaAudience
                    ?: if (ShareUploadErrorClassifier.isCloudQuotaExceeded(error)) "billable_owner" else null
                // The attempt count starts at 1 and grows by one per call, e.g. the fifth
                // retryable failure reaches 5 and makes isHardFailed(5) true.
                entries[localId] = ShareUploadFailureEntry(
                    attemptCount = (existing?.attemptCount ?: 0) + 1,
                    permanent = permanent,
                    lastErrorKind = ShareUploadErrorClassifier.classify(error).name,
                    lastFailedAtMillis = System.currentTimeMillis(),
                    cloudQuotaAudience = quotaAudience,
                )
                // Persisting while the lock is held keeps two concurrent records from writing
                // their snapshots out of order.
                persistLocked()
            }
        }

        /** Removes the entry for [localId]. */
        suspend fun clear(localId: String) {
            if (localId.isBlank()) return
            mutex.withLock {
                ensureLoadedLocked()
                // Skips the DataStore write when the id had no entry.
                if (entries.remove(localId) != null) {
                    persistLocked()
                }
            }
        }

        /** Drops every entry of the active user. */
        suspend fun clearAll() {
            mutex.withLock {
                ensureLoadedLocked()
                if (entries.isNotEmpty()) {
                    entries.clear()
                    persistLocked()
                }
            }
        }

        /** True when [localId] should no longer be auto-retried (see [ShareUploadFailureEntry.isHardFailed]). */
        suspend fun isHardFailed(localId: String): Boolean =
            mutex.withLock {
                ensureLoadedLocked()
                // An unknown id is not hard-failed, because a missing entry yields null rather
                // than true.
                entries[localId]?.isHardFailed(5) == true
            }

        /** All local ids that must not enter automatic retry. */
        suspend fun hardFailedLocalIds(): Set<String> =
            mutex.withLock {
                ensureLoadedLocked()
                entries.filterValues { it.isHardFailed(5) }.keys.toSet()
            }

        /** Total entries currently hard-failed for the active user. */
        suspend fun hardFailedCount(): Int = hardFailedLocalIds().size

        /** Number of hard-failed entries whose local id is in [pendingLocalIds]. */
        suspend fun hardFailedCountAmongPending(pendingLocalIds: Set<String>): Int {
            // hardFailedLocalIds takes the lock once; the filtering against pendingLocalIds then
            // runs outside it.
            if (pendingLocalIds.isEmpty()) return 0
            return hardFailedLocalIds().count { it in pendingLocalIds }
        }

        // True if any hard-failed entry carries the "billable_owner" audience set by record; an
        // entry that is neither permanent nor at five attempts does not count.
        suspend fun hasBillableOwnerCloudQuotaFailure(): Boolean =
            mutex.withLock {
                ensureLoadedLocked()
                entries.values.any {
                    it.isHardFailed(5) && it.cloudQuotaAudience == "billable_owner"
                }
            }

        private suspend fun ensureLoadedLocked() {
            val userId = authTokenStore.getUserId()
            // The user id is queried on every call, so a user switch takes effect the next time
            // any method runs; the same id keeps the cached map.
            if (userId == loadedUserId) return

            loadedUserId = userId
            // A null or blank id yields an empty map without reading DataStore.
            entries = if (userId.isNullOrBlank()) mutableMapOf() else loadLocked(userId).toMutableMap()
        }

        private suspend fun loadLocked(userId: String): Map<String, ShareUploadFailureEntry> {
            val snapshot = context.shareUploadFailureDataStore.data.first()
            val raw = snapshot[storageKey(userId)] ?: return emptyMap()
            return decode(raw)
        }

        private suspend fun persistLocked() {
            // With a null user id, in-memory changes are not written.
            val userId = loadedUserId ?: return
            context.shareUploadFailureDataStore.edit { preferences ->
                if (entries.isEmpty()) {
                    // An empty ledger removes the key rather than storing an empty array.
                    preferences.remove(storageKey(userId))
                } else {
                    preferences[storageKey(userId)] = encode(entries)
                }
            }
        }

        // Each user id gets its own key, so different users' entries never mix in the shared file.
        private fun storageKey(userId: String): Preferences.Key<String> = stringPreferencesKey("ledger_$userId")

        companion object {
            // Serializes the map to a JSON array with one object per entry, in the map's iteration
            // order.
            fun encode(entries: Map<String, ShareUploadFailureEntry>): String {
                val array = JSONArray()
                entries.forEach { (localId, entry) ->
                    array.put(
                        JSONObject()
                            .put("localId", localId)
                            .put("attemptCount", entry.attemptCount)
                            .put("permanent", entry.permanent)
                            .put("lastErrorKind", entry.lastErrorKind)
                            .put("lastFailedAtMillis", entry.lastFailedAtMillis)
                            .put("cloudQuotaAudience", entry.cloudQuotaAudience),
                    )
                }
                return array.toString()
            }

            // org.json throws JSONException on malformed text or a missing required field; a
            // duplicate localId keeps the last object.
            fun decode(raw: String): Map<String, ShareUploadFailureEntry> {
                val array = JSONArray(raw)
                val mapped = LinkedHashMap<String, ShareUploadFailureEntry>(array.length())
                for (index in 0 until array.length()) {
                    val obj = array.getJSONObject(index)
                    mapped[obj.getString("localId")] = ShareUploadFailureEntry(
                        attemptCount = obj.getInt("attemptCount"),
                        permanent = obj.getBoolean("permanent"),
                        lastErrorKind = obj.getString("lastErrorKind"),
                        lastFailedAtMillis = obj.getLong("lastFailedAtMillis"),
                        cloudQuotaAudience = obj.optString("cloudQuotaAudience").takeIf { it.isNotBlank() },
                    )
                }
                return mapped
            }
        }
    }
