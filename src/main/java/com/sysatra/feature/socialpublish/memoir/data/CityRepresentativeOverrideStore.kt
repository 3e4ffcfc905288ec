/*
 * Persists a list of reference strings per city, stored as one JSON array per database row and
 * keyed by city. save replaces a city's list, clear removes it, and all rebuilds the whole map
 * from every row.
 */
package com.sysatra.feature.socialpublish.memoir.data

import com.sysatra.core.database.CityRepresentativeOverrideDao
import com.sysatra.core.database.CityRepresentativeOverrideEntity
import com.sysatra.core.database.SysaTraDatabase
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

@Singleton
class CityRepresentativeOverrideStore @Inject constructor(
    database: SysaTraDatabase
) {
    private val dao: CityRepresentativeOverrideDao = database.cityRepresentativeOverrideDao()
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun all(): Map<String, List<String>> {
        return dao.getAll().associate { entity ->
            val refs = runCatching { json.decodeFromString(ListSerializer(String.serializer()), entity.refsJson) }.getOrDefault(emptyList())
            entity.cityKey to refs
        }
    }

    suspend fun save(cityKey: String, refs: List<String>) {
        // An empty list is still written as a row, so all() then returns that city with an empty
        // list; only clear removes the key.
        dao.upsert(
            CityRepresentativeOverrideEntity(
                cityKey = cityKey,
                refsJson = json.encodeToString(ListSerializer(String.serializer()), refs)
            )
        )
    }

    suspend fun clear(cityKey: String) {
        dao.delete(cityKey)
    }
}
