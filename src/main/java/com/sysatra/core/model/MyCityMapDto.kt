/*
 * Serializable list of map points with three counts; absent JSON keys decode to zero or empty.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityMapDto(
    val limit: Int = 0,
    val total: Int = 0,
    val shown: Int = 0,
    val points: List<MyCityMapPointDto> = emptyList(),
)
