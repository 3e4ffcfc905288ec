/*
 * Holds per-language place names for a geocoding cluster, with one language-to-name map for each
 * of five address levels. withPlace adds a resolved place under one language key, and toJson and
 * parse convert all five maps to and from one JSON object. Readers pass a Locale and get the best
 * match: exact tag, then bare language, then Chinese fallbacks, then any language.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.model.RegeoPlaceMapper
import java.util.Locale
import org.json.JSONObject

class GeocodingClusterNames(
    val displayName: Map<String, String> = emptyMap(),
    val locality: Map<String, String> = emptyMap(),
    val subAdministrativeArea: Map<String, String> = emptyMap(),
    val administrativeArea: Map<String, String> = emptyMap(),
    val country: Map<String, String> = emptyMap(),
) {
    /**
     * Prefers a name in the requested language, even from displayName, over a locality in another
     * language; e.g. with locality only under "en", displayName under "zh-Hans" and locale zh-CN,
     * the result is the displayName.
     */
    fun locality(locale: Locale): String? = (
        locality.text(locale, anyLanguage = false)
            ?: displayName.text(locale, anyLanguage = false)
            ?: locality.text(locale)
            ?: displayName.text(locale)
        )

    fun display(locale: Locale): String? = (displayName.text(locale) ?: locality.text(locale))

    fun subAdministrativeArea(locale: Locale): String? = subAdministrativeArea.text(locale)

    fun administrativeArea(locale: Locale): String? = administrativeArea.text(locale)

    fun country(locale: Locale): String? = country.text(locale)

    fun withPlace(language: String, place: RegeoPlaceMapper.ResolvedPlace): GeocodingClusterNames {
        // A blank language is stored under "und"; put skips blank values, so a null place field
        // keeps the earlier name for that key.
        val key = language.ifBlank { "und" }
        return GeocodingClusterNames(
            displayName = displayName.put(key, place.displayName),
            locality = locality.put(key, place.locality),
            subAdministrativeArea = subAdministrativeArea.put(key, place.subAdministrativeArea),
            administrativeArea = administrativeArea.put(key, place.administrativeArea),
            country = country.put(key, place.country),
        )
    }

    /**
     * Writes the shape that parse reads back.
     */
    fun toJson(): String = JSONObject().apply {
        put("displayName", JSONObject(displayName))
        put("locality", JSONObject(locality))
        put("subAdministrativeArea", JSONObject(subAdministrativeArea))
        put("administrativeArea", JSONObject(administrativeArea))
        put("country", JSONObject(country))
    }.toString()

    /**
     * Lookup order: full tag, bare language, then zh-Hans and zh for Chinese, then, when
     * anyLanguage is set, the first non-blank value of any language.
     */
    private fun Map<String, String>.text(locale: Locale, anyLanguage: Boolean = true): String? = (
        this[locale.toLanguageTag()]?.trimmed()
            ?: this[locale.language]?.trimmed()
            ?: (
                if (locale.language == "zh") {
                    // zh-Hans is the key languageKey gives every zh-prefixed language, so zh-TW or
                    // zh-HK locales still find those names.
                    this["zh-Hans"]?.trimmed()
                        ?: this["zh"]?.trimmed()
                } else {
                    null
                }
                )
            ?: values.firstOrNull { anyLanguage && it.isNotBlank() }?.trim()
        )

    companion object {
        fun parse(raw: String?): GeocodingClusterNames {
            if (raw.isNullOrBlank()) return GeocodingClusterNames()
            // Null, blank or malformed input yields empty names instead of throwing, and a missing
            // or non-object slot yields an empty map.
            val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return GeocodingClusterNames()
            fun slot(name: String): Map<String, String> {
                val child = obj.optJSONObject(name) ?: return emptyMap()
                return buildMap {
                    child.keys().forEach { key ->
                        val value = child.optString(key).trim()
                        if (value.isNotEmpty()) put(key, value)
                    }
                }
            }
            return GeocodingClusterNames(
                displayName = slot("displayName"),
                locality = slot("locality"),
                subAdministrativeArea = slot("subAdministrativeArea"),
                administrativeArea = slot("administrativeArea"),
                country = slot("country"),
            )
        }

        // Maps any language starting with zh to zh-Hans and keeps other trimmed tags; with no
        // language it picks zh-Hans for a Chinese locale, else en, so (" zh-TW ", false) gives
        // zh-Hans and (null, false) gives en.
        fun languageKey(nameLanguage: String?, chineseLocale: Boolean): String {
            val clean = nameLanguage?.trim().orEmpty()
            return when {
                clean.isNotEmpty() && clean.startsWith("zh") -> "zh-Hans"
                clean.isNotEmpty() -> clean
                chineseLocale -> "zh-Hans"
                else -> "en"
            }
        }
    }
}
