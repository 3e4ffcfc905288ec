/*
 * Serializable holder for named people and an unnamed count under JSON key unnamed_count; both
 * fields are optional and null when absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AlbumDescriptionPeopleDto(
    val named: List<String>? = null,
    @SerialName("unnamed_count") val unnamedCount: Int? = null,
)
