/*
 * Keeps a durable map for each scope id, from album id to a pending person-tag reconcile entry,
 * stored as JSON under its own Preferences key. enqueue adds entries. When the device is online,
 * drain claims the scope, drops expired entries, sends up to 32 eligible ones to
 * PersonTagPublisher.reconcile and writes back the results. storeMutex serialises every
 * load-modify-save through mutate, while drainMutex guards only the set of scopes being drained,
 * so reconcile calls run without holding either lock.
 */
package com.sysatra.feature.shared

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.sysatra.core.network.NetworkMonitor
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

private val Context.personTagOutboxDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_person_tag_outbox",
)

/**
 * Durable, per-scope queue of person-tag refresh intents.
 */
@Singleton
class PersonTagOutbox @Inject constructor(
    @ApplicationContext private val context: Context,
    private val publisher: dagger.Lazy<PersonTagPublisher>,
    private val networkMonitor: NetworkMonitor,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val drainMutex = Mutex()
    // Scopes with a drain in progress; read and written only under drainMutex.
    private val drainingScopes = mutableSetOf<String>()
    private val storeMutex = Mutex()

    suspend fun enqueue(albumId: String, scopeId: String) = enqueue(listOf(albumId), scopeId)

    suspend fun enqueue(albumIds: List<String>, scopeId: String) {
        if (scopeId.isBlank()) return
        val ids = albumIds.filter { it.isNotBlank() }
        if (ids.isEmpty()) return
        val now = System.currentTimeMillis()
        mutate(scopeId) { map ->
            ids.forEach { albumId ->
                if (map[albumId] == null) {
                    map[albumId] = PersonTagOutboxEntry(
                        albumId = albumId,
                        enqueuedAtMillis = now,
                        attempts = 0,
                        nextEligibleAtMillis = now,
                    )
                }
            }
        }
    }

    suspend fun drain(scopeId: String, token: String) {
        if (scopeId.isBlank() || token.isBlank()) return
        if (!networkMonitor.currentIsOnline()) return
        // A second drain for a scope that is already being drained returns at once rather than
        // waiting; different scopes can drain in parallel.
        val claimed = drainMutex.withLock {
            if (scopeId in drainingScopes) {
                false
            } else {
                drainingScopes += scopeId
                true
            }
        }
        if (!claimed) return
        try {
            drainLocked(scopeId, token)
        } finally {
            drainMutex.withLock { drainingScopes -= scopeId }
        }
    }

    suspend fun pendingCount(scopeId: String): Int = load(scopeId).size

    suspend fun clearScope(scopeId: String) {
        if (scopeId.isBlank()) return
        storeMutex.withLock { save(scopeId, emptyMap()) }
    }

    private suspend fun drainLocked(scopeId: String, token: String) {
        val loaded = load(scopeId)
        // Working copy; loaded stays the unmodified snapshot used to detect concurrent changes
        // when writing back.
        val map = loaded.toMutableMap()
        if (map.isEmpty()) return

        val now = System.currentTimeMillis()
        // Drop entries queued more than seven days ago.
        (map.keys.filter { now - (map[it]?.enqueuedAtMillis ?: 0L) > 604_800_000L })
            .forEach(map::remove)

        // Only entries whose backoff has passed are sent, oldest first and at most 32 per pass;
        // the rest wait for a later drain.
        map.values
            .filter { it.nextEligibleAtMillis <= now }
            .sortedBy { it.enqueuedAtMillis }
            .take(32)
            .forEach { entry ->
                when (publisher.get().reconcile(entry.albumId, scopeId, token)) {
                    PersonTagReconcileOutcome.Published,
                    PersonTagReconcileOutcome.Noop -> map.remove(entry.albumId)
                    PersonTagReconcileOutcome.Retry -> {
                        // The index into the backoff list is capped at its last slot: attempts 0
                        // waits 30 s, attempts 2 waits 10 min, and attempts of 5 or more wait an
                        // hour, while the stored attempts value keeps counting.
                        val attempts = entry.attempts.coerceIn(0, PersonTagOutboxPolicy.backoffScheduleMs.lastIndex)
                        map[entry.albumId] = entry.copy(
                            attempts = entry.attempts + 1,
                            nextEligibleAtMillis = System.currentTimeMillis() +
                                PersonTagOutboxPolicy.backoffScheduleMs[attempts],
                        )
                    }
                }
            }

        // Merges under storeMutex. An album is updated or removed only if its stored entry still
        // equals the snapshot read at the start, so albums enqueued or changed during reconcile
        // are kept as they are. Expired and finished albums are absent from map and so are
        // removed.
        mutate(scopeId) { current ->
            loaded.forEach { (albumId, entry) ->
                if (current[albumId] == entry) {
                    val updated = map[albumId]
                    if (updated == null) current.remove(albumId) else current[albumId] = updated
                }
            }
        }
    }

    private suspend fun mutate(
        scopeId: String,
        block: (MutableMap<String, PersonTagOutboxEntry>) -> Unit,
    ) {
        storeMutex.withLock {
            val map = load(scopeId).toMutableMap()
            block(map)
            save(scopeId, map)
        }
    }

    private suspend fun load(scopeId: String): Map<String, PersonTagOutboxEntry> {
        val raw = context.personTagOutboxDataStore.data.first()[storageKey(scopeId)] ?: return emptyMap()
        return runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), PersonTagOutboxEntry.serializer()),
                raw,
            )
        }.getOrDefault(emptyMap())
    }

    private suspend fun save(scopeId: String, map: Map<String, PersonTagOutboxEntry>) {
        context.personTagOutboxDataStore.edit { prefs ->
            val key = storageKey(scopeId)
            if (map.isEmpty()) {
                prefs.remove(key)
            } else {
                prefs[key] = json.encodeToString(
                    MapSerializer(String.serializer(), PersonTagOutboxEntry.serializer()),
                    map,
                )
            }
        }
    }

    // Each scope gets its own key, with the scope id appended, so clearScope and save touch only
    // that scope.
    private fun storageKey(scopeId: String): Preferences.Key<String> =
        stringPreferencesKey("sysatra.personTagOutbox.$scopeId")
}
