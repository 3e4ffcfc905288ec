/*
 * Carries earlier titles, bodies and hashtags as a serializable payload whose keys use the
 * snake_case names set by SerialName.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AntiRepeatPayload(
    @SerialName("previous_titles") val previousTitles: List<String>,
    @SerialName("previous_bodies") val previousBodies: List<String>,
    @SerialName("previous_hashtags") val previousHashtags: List<String>,
)
