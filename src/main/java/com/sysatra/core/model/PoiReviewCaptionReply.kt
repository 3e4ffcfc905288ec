/*
 * Serializable reply holding one caption text field, which falls back to its default when absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class PoiReviewCaptionReply(
    val text: String = "",
)
