/*
 * Serializable place group with counts and a cursor, where defaults fill any JSON key that is
 * absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityGroupDto(
    val count: Int = 0,
    val located: Int = 0,
    val inViewport: Int = 0,
    val shown: Int = 0,
    val places: List<MyCityPlaceDto> = emptyList(),
    val nextCursor: String? = null,
)
