/*
 * Serializable list of places with a total and a nullable cursor; any absent field takes its
 * default.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityPlacesResponse(
    val group: String = "",
    val places: List<MyCityPlaceDto> = emptyList(),
    val total: Int = 0,
    val nextCursor: String? = null,
)
