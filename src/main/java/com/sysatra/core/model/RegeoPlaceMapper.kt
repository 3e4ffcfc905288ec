/*
 * Converts a RegeoSearchResponse into a ResolvedPlace and chooses among candidate places.
 * resolvedPlace sends any non-blank, non-CN country code to overseasPlace, which takes its city
 * level from cityLikeName. Otherwise it builds a China place from province, city and district.
 * fallback returns the first regionally complete entry in appleCandidates, or else fills gaps by
 * merging the server place in through mergeRegion.
 */
package com.sysatra.core.model

/** 将 regeo 逆地理编码结果映射为地点管理所需字段。 */
object RegeoPlaceMapper {
    data class ResolvedPlace(
        val displayName: String?,
        val locality: String?,
        val subAdministrativeArea: String?,
        val administrativeArea: String?,
        val country: String?,
        val isoCountryCode: String?,
        /** 上述名称所用的语言。 */
        val nameLanguage: String? = null,
    ) {
        /**
         * True when both region levels are null or blank; locality and country are not checked.
         */
        val isRegionallyIncomplete: Boolean
            get() = administrativeArea.isNullOrBlank() && subAdministrativeArea.isNullOrBlank()
    }

    fun resolvedPlace(from: RegeoSearchResponse, chineseLocale: Boolean): ResolvedPlace? {
        // A missing or blank code becomes empty, so it takes the China branch, not the overseas
        // one.
        val code = from.isoCountryCode?.trim().orEmpty()
        if (code.isNotEmpty() && !code.equals("CN", ignoreCase = true)) {
            return overseasPlace(from, code)
        }
        // Blank parts are stored as null; for example, province "Zhejiang" with no city or
        // district gives only administrativeArea.
        if (listOf(from.province, from.city, from.district).any { !it.isNullOrBlank() }) {
            return ResolvedPlace(
                displayName = from.formattedAddress,
                locality = from.district?.trim()?.takeIf(String::isNotEmpty),
                subAdministrativeArea = from.city?.trim()?.takeIf(String::isNotEmpty),
                administrativeArea = from.province?.trim()?.takeIf(String::isNotEmpty),
                country = if (chineseLocale) "中国" else "China",
                isoCountryCode = "CN",
                nameLanguage = from.nameLanguage,
            )
        }
        // Reached only with a blank or CN code and no province, city or district.
        return null
    }

    /** 地区字段优先取服务端结果，服务端缺失时保留 Apple 的值；显示名优先取 Apple 的值。 */
    fun mergeRegion(partial: ResolvedPlace, server: ResolvedPlace): ResolvedPlace =
        ResolvedPlace(
            displayName = partial.displayName ?: server.displayName,
            locality = server.locality ?: partial.locality,
            subAdministrativeArea = server.subAdministrativeArea ?: partial.subAdministrativeArea,
            administrativeArea = server.administrativeArea ?: partial.administrativeArea,
            country = server.country ?: partial.country,
            isoCountryCode = server.isoCountryCode ?: partial.isoCountryCode,
            nameLanguage = null,
        )

    fun fallback(appleCandidates: List<ResolvedPlace>, serverPlace: ResolvedPlace?): ResolvedPlace? {
        appleCandidates.firstOrNull { !it.isRegionallyIncomplete }?.let { return it }
        if (serverPlace != null) {
            // The last candidate is merged with the server place; an empty list returns
            // serverPlace unchanged.
            return appleCandidates.lastOrNull()?.let { mergeRegion(it, serverPlace) } ?: serverPlace
        }
        // With no server place, the last candidate is returned even if incomplete, or null when
        // the list is empty.
        return appleCandidates.lastOrNull()
    }

    private fun overseasPlace(
        from: RegeoSearchResponse,
        isoCode: String,
    ): ResolvedPlace? {
        val cityLevel = cityLikeName(from.locality, from.district, from.county)
        // formattedAddress alone is not enough to produce a place.
        if (listOf(cityLevel, from.administrativeArea, from.country).all { it.isNullOrBlank() }) {
            return null
        }
        // Overseas places never fill subAdministrativeArea.
        return ResolvedPlace(
            displayName = from.formattedAddress,
            locality = cityLevel,
            subAdministrativeArea = null,
            administrativeArea = from.administrativeArea?.trim()?.takeIf(String::isNotEmpty),
            country = from.country?.trim()?.takeIf(String::isNotEmpty),
            isoCountryCode = isoCode,
            nameLanguage = from.nameLanguage,
        )
    }

    fun cityLikeName(city: String?, district: String?, county: String?): String? {
        val cityValue = city?.trim()?.takeIf(String::isNotEmpty)
        val districtValue = district?.trim()?.takeIf(String::isNotEmpty)
        val countyValue = county?.trim()?.takeIf(String::isNotEmpty)
        return when {
            // Compared after trimming: city "Paris", district "Paris" and county "X" gives "X";
            // with no county it returns "Paris".
            cityValue != null && cityValue != districtValue -> cityValue
            countyValue != null -> countyValue
            else -> cityValue
        }
    }
}
