/*
 * Serializable city list payload; missing fields decode as no cities and mapAvailable true.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable data class MyCityListResponse(
    val cities: List<MyCitySummaryDto> = emptyList(),
    val mapAvailable: Boolean = true,
)
