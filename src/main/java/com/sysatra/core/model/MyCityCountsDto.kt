/*
 * Serializable holder for one city's item counts.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

/**
 * Each count defaults to zero, so any field missing from decoded input reads as 0.
 */
@Serializable data class MyCityCountsDto(
    val poi: Int = 0,
    val locatable: Int = 0,
    val unlocated: Int = 0,
    val hotel: Int = 0,
    val attraction: Int = 0,
    val restaurant: Int = 0,
    val wishlists: Int = 0,
)
