/*
 * Holds a member's country and province decoded from JSON, mapping snake_case keys; any missing
 * field becomes an empty string.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WishlistMemberRegionDto(
    val country: String = "",
    @SerialName("country_code") val countryCode: String = "",
    val province: String = "",
    @SerialName("province_en") val provinceEnglish: String = "",
)
