/*
 * Classifies reverse-geocoded place names and decides each cluster's state and version. Suffix and
 * token checks spot sub-city units, prefecture-level containers and Latin street names, and
 * needsStreetLevelRegeocode and needsCountyUnderPrefecture combine them with isChina. decide turns
 * attempts and resolution into pending, resolved or failed. seedExisting gives existing names that
 * match these checks version 2 instead of CURRENT_VERSION.
 */
package com.sysatra.feature.timeline

import java.util.Locale

/**
 * Terminal state and retry decisions for geocoding clusters.
 *
 * 此处按中国语境过滤街道级与「县·区」形态。
 */
object GeocodingClusterPolicy {
    /**
     * Once attempts reach this count, decide either fails the cluster or stamps a resolved one
     * with CURRENT_VERSION.
     */
    const val MAX_ATTEMPTS = 5
    const val MAX_MANUAL_ATTEMPTS = 2
    const val CURRENT_VERSION = 3

    const val STATE_PENDING = "pending"
    const val STATE_RESOLVED = "resolved"
    const val STATE_FAILED = "failed"

    private val subCitySuffixes = listOf("区", "县", "街道", "镇", "乡", "旗", "村")
    private val prefectureSuffixes = listOf("自治州", "地区", "盟", "市")
    private val streetLatinTokens =
        listOf(" street", " road", " lane", " avenue", " rd", " st")

    data class Decision(val state: String, val version: Int)

    /**
     * Returns city unless it repeats district, then county, then city; e.g. ("杭州市", "西湖区", null)
     * gives 杭州市.
     */
    fun cityLikeName(city: String?, district: String?, county: String?): String? {
        val c = city?.trimmed()
        val sub = district?.trimmed()
        val th = county?.trimmed()
        if (c != null && c != sub) return c
        return th ?: c
    }

    fun isSubCityUnit(name: String?): Boolean {
        val n = name?.trimmed() ?: return false
        // 地区 also ends with 区 but is a prefecture suffix. The length check stops a bare suffix
        // from matching.
        if (n.endsWith("地区")) return false
        return subCitySuffixes.any { suffix ->
            n.length > suffix.length && n.endsWith(suffix)
        }
    }

    fun isPrefectureContainer(name: String?): Boolean {
        val n = name?.trimmed() ?: return false
        return prefectureSuffixes.any { suffix ->
            n.length > suffix.length && n.endsWith(suffix)
        }
    }

    fun needsStreetLevelRegeocode(
        locality: String?,
        subAdministrativeArea: String?,
        administrativeArea: String?,
        country: String?,
        isoCountryCode: String?,
    ): Boolean {
        if (!isChina(isoCountryCode, administrativeArea, country)) return false
        if (subAdministrativeArea?.trimmed()?.let(::isSubCityUnit) == true) return true
        return isStreetLikeLatin(locality)
    }

    fun needsCountyUnderPrefecture(
        locality: String?,
        subAdministrativeArea: String?,
        administrativeArea: String?,
        country: String?,
        isoCountryCode: String?,
    ): Boolean {
        // Applies only when no sub-administrative area is known and the locality itself names a
        // prefecture-level container.
        if (subAdministrativeArea?.trimmed() != null) return false
        if (!isPrefectureContainer(locality)) return false
        return isChina(isoCountryCode, administrativeArea, country)
    }

    fun isChina(
        isoCountryCode: String?,
        administrativeArea: String?,
        country: String?,
    ): Boolean {
        val iso = isoCountryCode?.trim().orEmpty()
        // An ISO code, when present, decides alone, even against a Chinese country name.
        if (iso.isNotEmpty()) return iso.equals("CN", ignoreCase = true)
        if (country == "中国" || country.equals("China", ignoreCase = true)) return true
        return administrativeArea?.let { admin ->
            admin.endsWith("省") ||
                admin.endsWith("自治区") ||
                admin.endsWith("市") ||
                admin.endsWith("特别行政区")
        } == true
    }

    fun decide(
        state: String,
        attempts: Int,
        hasDisplayablePlace: Boolean,
        version: Int,
    ): Decision {
        // A resolved, displayable cluster keeps its version until the cap: attempts 2 and version
        // 2 give (resolved, 2), and attempts 5 give (resolved, 3).
        if (hasDisplayablePlace && state == STATE_RESOLVED) {
            return if (attempts >= MAX_ATTEMPTS) {
                Decision(STATE_RESOLVED, CURRENT_VERSION)
            } else {
                Decision(STATE_RESOLVED, version)
            }
        }
        return if (attempts >= MAX_ATTEMPTS) {
            Decision(STATE_FAILED, CURRENT_VERSION)
        } else {
            Decision(STATE_PENDING, CURRENT_VERSION)
        }
    }

    fun seedExisting(
        locality: String?,
        subAdministrativeArea: String? = null,
    ): Decision {
        val name = locality?.trimmed()
        if (name == null) return Decision(STATE_PENDING, 0)
        return if (
            isSubCityUnit(name) ||
            isStreetLikeLatin(name) ||
            isPrefectureContainer(name) ||
            needsStreetLevelRegeocode(name, subAdministrativeArea, null, "中国", "CN")
        ) {
            Decision(STATE_RESOLVED, versionThatNeedsRegeocode())
        } else {
            Decision(STATE_RESOLVED, CURRENT_VERSION)
        }
    }

    private fun isStreetLikeLatin(name: String?): Boolean {
        val n = name?.trimmed() ?: return false
        // Any CJK unified ideograph rules out a match. The leading space in each token makes "Main
        // St" match but not "Sunset".
        if (n.any { it.code in 0x4E00..0x9FFF }) return false
        val lower = n.lowercase(Locale.US)
        return streetLatinTokens.any { lower.contains(it) }
    }

    fun versionThatNeedsRegeocode(): Int = 2
}
