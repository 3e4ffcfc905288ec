package com.sysatra.feature.albums

/** Plain-data row used for smart album rule matching. */
data class SmartAlbumRuleMatchRecord(
    val localId: String,
    val takenAtMillis: Long?,
    val latitude: Double?,
    val longitude: Double?,
    val faceCount: Int,
    val personClusterIds: Set<String>,
    val contentKindRaw: String?,
    val documentScore: Double,
    val userHiddenAtMillis: Long?,
    val userMarkedAsPhoto: Boolean,
    val shouldFold: Boolean,
    val indexedAtMillis: Long?,
    val width: Int,
    val height: Int,
    val printedAtMillis: Long?,
    val placeName: String? = null,
    val placeClusterDisplayName: String? = null,
    val legacyPlaceName: String? = null,
    val adminArea: String? = null,
    val locality: String? = null,
    val country: String? = null,
    val isoCountryCode: String? = null,
    val geocodingResolved: Boolean = false,
    val visionTopLabelsJSON: String? = null
)
