/*
 * Holds one hotel history event for kotlinx serialization.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires type and precision; labelEnglish is read from the key label_en.
 */
@Serializable
data class HotelHistoryEvent(
    val type: String,
    val label: String = "",
    @SerialName("label_en") val labelEnglish: String = "",
    val date: String? = null,
    val precision: String,
    val note: String = "",
    val sources: List<String> = emptyList(),
)
