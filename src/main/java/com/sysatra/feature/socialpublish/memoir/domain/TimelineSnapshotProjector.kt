/*
 * Builds a TimelinePhotoSnapshot from one photo's metadata and an optional geocoded place, or
 * returns null when the capture time is not positive. When geocoding is resolved, snapshot names
 * the city twice. An English name feeds makeCityKey to form a grouping key that does not change
 * with the display language. A second name in Chinese or English is shown to the user. A missing
 * or unresolved place gives a snapshot with no city fields.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * 将照片元数据投影为时间线快照。
 */
internal object TimelineSnapshotProjector {
    /**
     * Joins the country, admin area and city parts of a non-China city key.
     */
    private const val cityKeySeparator = "|"
    private const val fallbackKeyLocale = "zh-Hans"

    data class PlaceFields(
        val locality: String?,
        val subAdministrativeArea: String?,
        val administrativeArea: String?,
        val country: String?,
        val isoCountryCode: String?,
        val geocodingResolved: Boolean,
    )

    fun snapshot(
        localIdentifier: String,
        takenAtMillis: Long,
        isVideo: Boolean,
        durationSeconds: Double,
        isLivePhoto: Boolean,
        aestheticScore: Double,
        phashHex: String?,
        burstGroupId: String?,
        duplicateGroupId: String?,
        latitude: Double?,
        longitude: Double?,
        place: PlaceFields?,
        displayLanguageChinese: Boolean,
        isMeal: Boolean = false,
    ): TimelinePhotoSnapshot? {
        if (takenAtMillis <= 0L) return null
        /**
         * Only a resolved place gives city data; a null place or geocodingResolved false falls
         * through to the snapshot with no city fields.
         */
        if (place?.geocodingResolved == true) {
            // English is always preferred here, so the same place gives the same key whatever
            // displayLanguageChinese is.
            val canonicalCity = MemoirCityLevelNaming.cityLevelName(
                place.locality,
                place.subAdministrativeArea,
                place.administrativeArea,
                place.isoCountryCode,
                place.country,
                preferredLanguages = listOf("en"),
            )
            // Uses the ISO code first and the country name second, so the key still has a country
            // part when the code is blank.
            val countryCode = place.isoCountryCode.trimmedNonEmpty()
                ?: place.country.trimmedNonEmpty()
            val cityKey = makeCityKey(canonicalCity, place.administrativeArea.trimmedNonEmpty(), countryCode, place.isoCountryCode)
            val countryName = place.country.trimmedNonEmpty()
            // When no city-level name can be formed, the country name is shown instead, and that
            // may also be null.
            val displayCity = MemoirCityLevelNaming.cityLevelName(
                place.locality,
                place.subAdministrativeArea,
                place.administrativeArea,
                place.isoCountryCode,
                countryName,
                preferredLanguages = listOf(if (displayLanguageChinese) "zh-Hans" else "en"),
            ) ?: countryName
            return TimelinePhotoSnapshot(
                localIdentifier = localIdentifier,
                takenAtMillis = takenAtMillis,
                cityKey = cityKey,
                cityName = displayCity,
                countryKey = countryCode,
                countryName = countryName,
                isVideo = isVideo,
                durationSeconds = durationSeconds,
                isLivePhoto = isLivePhoto,
                aestheticScore = aestheticScore,
                phashHex = phashHex,
                burstGroupId = burstGroupId,
                duplicateGroupId = duplicateGroupId,
                latitude = latitude,
                longitude = longitude,
                isMeal = isMeal,
            )
        }
        return TimelinePhotoSnapshot(
            localIdentifier = localIdentifier,
            takenAtMillis = takenAtMillis,
            cityKey = null,
            cityName = null,
            isVideo = isVideo,
            durationSeconds = durationSeconds,
            isLivePhoto = isLivePhoto,
            aestheticScore = aestheticScore,
            phashHex = phashHex,
            burstGroupId = burstGroupId,
            duplicateGroupId = duplicateGroupId,
            latitude = latitude,
            longitude = longitude,
            isMeal = isMeal,
        )
    }

    /**
     * Returns null when there is no city name. For example, city "Springfield", admin "Illinois"
     * and country "US" give "US|Illinois|Springfield" when isChina is false.
     */
    private fun makeCityKey(city: String?, admin: String?, countryKey: String?, isoCountryCode: String?): String? {
        val c = city ?: return null
        // When isChina is true, the bare city name is the key, with no country or admin prefix.
        if (MemoirCityLevelNaming.isChina(isoCountryCode, admin, countryKey)) return c
        return buildList {
            if (!countryKey.isNullOrEmpty()) add(countryKey)
            // Skips the admin part when it equals the city, so "Singapore", "Singapore", "SG"
            // gives "SG|Singapore".
            if (!admin.isNullOrEmpty() && admin != c) add(admin)
            add(c)
        }.joinToString(cityKeySeparator)
    }
}
