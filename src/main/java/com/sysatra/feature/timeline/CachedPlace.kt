package com.sysatra.feature.timeline

/** Cached place lookup result: locality name and search text. */
data class CachedPlace(
    val locality: String?,
    val searchText: String?,
)
