/*
 * Keeps, for each scope, a set of cluster ids marked as shared. Each set is stored as one JSON
 * string in a preferences DataStore. Reads take a single snapshot of the data. Writes decode,
 * change and re-encode the set inside one edit call. Blank ids turn every call into a no-op or an
 * empty result. Observers of changes are not told which scope changed, so they re-query.
 */
package com.sysatra.core.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

// Preferences file holding the shared cluster sets.
private val Context.personClusterShareDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "sysatra_person_cluster_share",
)

/**
 * Storage for "shared with family" per People cluster.
 * Keyed by scopeId + clusterId; each scope holds a JSON-encoded set of cluster ids.
 */
@Singleton
class PersonClusterShareStore @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    private val json = Json { ignoreUnknownKeys = true }

    /** Emits when any scope's share set changes (observe `changes` then re-query by scope). */
    val changes: Flow<Unit> = context.personClusterShareDataStore.data.map { }

    suspend fun isSharedWithFamily(scopeId: String, clusterId: String): Boolean {
        if (scopeId.isBlank() || clusterId.isBlank()) return false
        return sharedClusterIds(scopeId).contains(clusterId)
    }

    suspend fun sharedClusterIds(scopeId: String): Set<String> {
        if (scopeId.isBlank()) return emptySet()
        // first() reads one snapshot, so the returned set does not update afterwards.
        val prefs = context.personClusterShareDataStore.data.first()
        val raw = prefs[scopeKey(scopeId)] ?: return emptySet()
        // Stored text that fails to decode gives an empty set instead of throwing.
        return runCatching { json.decodeFromString(SetSerializer(String.serializer()), raw) }
            .getOrDefault(emptySet())
    }

    suspend fun setShared(scopeId: String, clusterId: String, shared: Boolean) {
        if (scopeId.isBlank() || clusterId.isBlank()) return
        // Reading and writing inside edit keeps concurrent setShared calls from overwriting each
        // other's additions.
        context.personClusterShareDataStore.edit { prefs ->
            val raw = prefs[scopeKey(scopeId)]
            // A value that fails to decode is treated as empty, so this write replaces it.
            val current = raw?.let {
                runCatching { json.decodeFromString(SetSerializer(String.serializer()), it) }
                    .getOrDefault(emptySet())
            }.orEmpty().toMutableSet()
            if (shared) current.add(clusterId) else current.remove(clusterId)
            // When the set is empty the key is removed rather than saved as an empty JSON array,
            // and reads then take the missing-key path.
            if (current.isEmpty()) {
                prefs.remove(scopeKey(scopeId))
            } else {
                prefs[scopeKey(scopeId)] =
                    json.encodeToString(SetSerializer(String.serializer()), current)
            }
        }
    }

    suspend fun clearScope(scopeId: String) {
        if (scopeId.isBlank()) return
        context.personClusterShareDataStore.edit { prefs ->
            prefs.remove(scopeKey(scopeId))
        }
    }

    // For example, scope "a1" maps to the key "shared_clusters_a1".
    private fun scopeKey(scopeId: String): Preferences.Key<String> =
        stringPreferencesKey("shared_clusters_$scopeId")
}
