/*
 * Carries optional album facts for kotlinx serialization: a time span under the "time_span" key,
 * plus places and people.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let JSON that omits any of these keys still decode.
 */
@Serializable
data class AlbumDescriptionFactsDto(
    @SerialName("time_span") val timeSpan: AlbumDescriptionTimeSpanDto? = null,
    val places: List<String>? = null,
    val people: AlbumDescriptionPeopleDto? = null,
)
