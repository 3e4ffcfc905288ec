/*
 * Holds one serializable caption option; its optional flagged-terms list is read through an
 * accessor that never returns null.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CaptionVariant(
    val id: String,
    val label: String,
    val body: String,
    @SerialName("flagged_terms") val flaggedTerms: List<String>? = null,
) {
    /**
     * Gives an empty list when flagged_terms was absent or null.
     */
    val flagged: List<String> get() = flaggedTerms.orEmpty()
}
