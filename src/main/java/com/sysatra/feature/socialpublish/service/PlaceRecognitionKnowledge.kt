package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Background knowledge about a recognized place; every field defaults to empty text.
 */
@Serializable
public data class PlaceRecognitionKnowledge(
    val address: String = "",
    val history: String = "",
    val architecture: String = "",
    @SerialName("current_use") val currentUse: String = "",
    val surroundings: String = "",
) {
    /** True if any of the five fields has content. */
    public val hasAnyText: Boolean
        get() = listOf(address, history, architecture, currentUse, surroundings)
            .any { it.isNotEmpty() }
}
