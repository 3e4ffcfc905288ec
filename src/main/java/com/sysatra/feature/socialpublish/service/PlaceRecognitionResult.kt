/*
 * Holds the outcome of recognizing a place: a recognized flag, names, administrative region,
 * optional coordinates, confidence, evidence, knowledge and credit and cache details, decoded
 * through kotlinx serialization.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the input decode to empty strings, zero, false
 * or null coordinates. The SerialName annotations map snake_case keys.
 */
@Serializable
data class PlaceRecognitionResult(
    val recognized: Boolean = false,
    @SerialName("place_name") val placeName: String = "",
    @SerialName("map_name") val mapName: String = "",
    val country: String = "",
    val province: String = "",
    val city: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val confidence: String = "",
    val evidence: List<String> = emptyList(),
    val knowledge: PlaceRecognitionKnowledge = PlaceRecognitionKnowledge(),
    @SerialName("credits_charged") val creditsCharged: Int = 0,
    @SerialName("credits_remaining") val creditsRemaining: Int = 0,
    @SerialName("from_cache") val fromCache: Boolean = false,
    @SerialName("image_sha256") val imageSha256: String = "",
) {
    /** "国家 · 省 · 市" with empty parts skipped. */
    val adminLine: String
        get() = listOf(country, province, city).filter { it.isNotEmpty() }.joinToString(" · ")
}
