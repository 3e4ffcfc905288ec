package com.sysatra.core.model

import kotlinx.serialization.Serializable

/**
 * A face box in normalized [0,1] image coordinates. Every field defaults to 0.0, so FaceBBoxDto()
 * is an empty box that is not usable.
 */
@Serializable
data class FaceBBoxDto(
    val x: Double = 0.0,
    val y: Double = 0.0,
    val w: Double = 0.0,
    val h: Double = 0.0,
) {
    /** A box with a positive width and height. */
    val isUsable: Boolean
        get() = w > 0.0 && h > 0.0
}
