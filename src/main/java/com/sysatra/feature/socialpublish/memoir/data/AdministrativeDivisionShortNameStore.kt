/*
 * Builds a map from trimmed city names to their trimmed short names out of a bundled JSON asset
 * and installs it into MemoirCityShortName when the singleton is constructed. A missing asset or
 * unparseable JSON yields an empty map rather than an exception.
 */
package com.sysatra.feature.socialpublish.memoir.data

import android.content.Context
import com.sysatra.feature.socialpublish.memoir.domain.MemoirCityShortName
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

@Singleton
class AdministrativeDivisionShortNameStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    init {
        // This runs during construction, so the table is installed as soon as Hilt first creates
        // this singleton.
        MemoirCityShortName.installTable(load(context))
    }

    private fun load(context: Context): Map<String, String> {
        // Extra fields in the asset are skipped instead of failing the whole decode.
        val json = Json { ignoreUnknownKeys = true }
        val text = runCatching {
            context.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
        }.getOrNull() ?: return emptyMap()
        val file = runCatching { json.decodeFromString<AdministrativeDivisionsFile>(text) }
            .getOrNull()
            ?: return emptyMap()
        return buildMap {
            file.provinces.forEach { province ->
                province.cities.forEach { city ->
                    val name = city.name.trim()
                    val short = city.short.trim()
                    // Pairs with a blank name or short form are dropped, and a repeated name keeps
                    // the last pair read.
                    if (name.isNotEmpty() && short.isNotEmpty()) put(name, short)
                }
            }
        }
    }

    private companion object {
        const val ASSET_NAME = "AdministrativeDivisions.json"
    }

    /**
     * Absent provinces, cities, name or short fields decode to empty defaults, which load then
     * filters out.
     */
    @Serializable
    private data class AdministrativeDivisionsFile(
        val provinces: List<Province> = emptyList(),
    ) {
        @Serializable
        data class Province(
            val cities: List<City> = emptyList(),
        )

        @Serializable
        data class City(
            val name: String = "",
            val short: String = "",
        )
    }
}
