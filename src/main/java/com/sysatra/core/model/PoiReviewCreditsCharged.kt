/*
 * Carries the credits charged for generation, and an absent key decodes as zero.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PoiReviewCreditsCharged(
    val generation: Int = 0
)
