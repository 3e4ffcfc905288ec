/*
 * Keeps shared people's face centroids in a Preferences DataStore as one JSON list under a single
 * key, and every write rewrites that whole list. refreshFromServer fetches people, upserts each
 * cacheable centroid, prunes unshared entries and passes the people to the naming pipeline when a
 * family id is set. bestMatch scores a face embedding against cached centroids by cosine
 * similarity.
 */
package com.sysatra.feature.people

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.PersonDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.ml.mobilefacenet.FaceEmbeddingMath
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// 인물 centroid 캐시용 Preferences DataStore.
internal val Context.centroidDataStore: DataStore<Preferences> by preferencesDataStore(name = "sysatra_centroid_cache")

@Singleton
class PersonCentroidCache @Inject constructor(
    @ApplicationContext private val context: Context,
    private val repository: SysaTraRepository,
    private val namingPipeline: PersonNamingPipeline,
    private val tokenStore: AuthTokenStore,
) {
    private val entriesKey = stringPreferencesKey("entries_json")
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun entries(): List<PersonCentroidEntry> {
        // A missing key and JSON that fails to decode both read as an empty cache.
        val raw = context.centroidDataStore.data.first()[entriesKey] ?: return emptyList()
        return runCatching { json.decodeFromString<List<PersonCentroidEntry>>(raw) }.getOrDefault(emptyList())
    }

    private suspend fun save(entries: List<PersonCentroidEntry>) {
        context.centroidDataStore.edit { prefs ->
            prefs[entriesKey] = json.encodeToString(entries)
        }
    }

    // Replaces the entry with the same personId at its existing position, or appends the entry
    // when none matches.
    suspend fun upsert(entry: PersonCentroidEntry) {
        val list = entries().toMutableList()
        val i = list.indexOfFirst { it.personId == entry.personId }
        if (i >= 0) list[i] = entry else list.add(entry)
        save(list)
    }

    suspend fun remove(personId: String) {
        save(entries().filterNot { it.personId == personId })
    }

    suspend fun refreshFromServer(modelVersion: String = DEFAULT_MODEL_VERSION): Int {
        // A failed people fetch returns 0 early and leaves the cache untouched.
        val people = runCatching { repository.listPeople(true) }.getOrElse { return 0 }
        val now = System.currentTimeMillis()
        var cached = 0
        for (person in people) {
            if (shouldCache(person, modelVersion)) {
                // People whose centroid Base64 does not decode are skipped and are not counted.
                val centroid = decodeCentroidBase64(person.centroidB64) ?: continue
                // A null centroidModel is stored as the requested modelVersion, so bestMatch
                // compares it under that version.
                upsert(
                    PersonCentroidEntry(
                        person.id,
                        person.displayName,
                        centroid,
                        person.centroidModel ?: modelVersion,
                        now,
                    ),
                )
                cached++
            }
        }
        // Pruning runs on the reloaded list after all upserts. It keeps entries for every person
        // flagged shared in the response, not only the people cached in this call.
        val unpaired = pruningUnshared(entries(), people.filter { it.shared }.map { it.id }.toSet())
        save(unpaired)
        tokenStore.getFamily()?.id?.takeIf { it.isNotBlank() }?.let { familyId ->
            namingPipeline.hydrateOwnedShareFlags(people, familyId)
        }
        // The count covers only the entries upserted in this call, not the cache size after
        // pruning.
        return cached
    }

    companion object {
        const val DEFAULT_MODEL_VERSION = "mobilefacenet_v1"

        fun shouldCache(person: PersonDto, modelVersion: String): Boolean {
            // A person qualifies only when shared, flagged as having a centroid and carrying
            // non-blank Base64. A null centroidModel is accepted for any version.
            if (!person.shared || !person.hasCentroid || person.centroidB64.isNullOrBlank()) return false
            return person.centroidModel == null || person.centroidModel == modelVersion
        }

        /** Keeps only the cached rows whose person is still shared on the server. */
        fun pruningUnshared(entries: List<PersonCentroidEntry>, liveSharedIds: Set<String>): List<PersonCentroidEntry> =
            entries.filter { it.personId in liveSharedIds }

        /** Decodes a Base64 string of little-endian float32 values. */
        fun decodeCentroidBase64(b64: String?): List<Float>? {
            if (b64.isNullOrBlank()) return null
            val bytes = runCatching { Base64.getDecoder().decode(b64) }.getOrNull() ?: return null
            // Each float32 takes four bytes, so lengths that are not multiples of 4 are rejected.
            // For example, 512 bytes give 128 floats.
            if (bytes.size % 4 != 0) return null
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val out = ArrayList<Float>(bytes.size / 4)
            repeat(bytes.size / 4) { out += buf.getFloat() }
            return out
        }

        fun bestMatch(
            embedding: FloatArray,
            entries: List<PersonCentroidEntry>,
            modelVersion: String = DEFAULT_MODEL_VERSION,
        ): FamilyCentroidMatch? {
            // Only centroids from the same model and with the same dimension as the embedding are
            // compared.
            val pool = entries.filter { it.modelVersion == modelVersion && it.centroid.size == embedding.size }
            if (pool.isEmpty()) return null
            // Minimum cosine similarity a centroid must exceed to count as a match.
            var bestSim = 0.35000002f
            var bestEntry: PersonCentroidEntry? = null
            for (entry in pool) {
                val sim = FaceEmbeddingMath.cosineSimilarity(embedding, entry.centroid.toFloatArray())
                // The comparison is strict, so a similarity equal to the threshold or to the
                // current best does not win. Ties keep the earlier entry in list order.
                if (sim > bestSim) {
                    bestSim = sim
                    bestEntry = entry
                }
            }
            // No entry beat the threshold.
            if (bestEntry == null) return null
            return FamilyCentroidMatch(
                bestEntry.personId,
                bestSim,
                bestEntry.displayName,
            )
        }
    }
}
