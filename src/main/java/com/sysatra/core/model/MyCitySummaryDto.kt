package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** A city on the "My cities" list. */
@Serializable
data class MyCitySummaryDto(
    val cityId: String = "",
    val name: String = "",
    val nameEn: String = "",
    val province: String = "",
    val countryCode: String = "",
    val center: MyCityPointDto = MyCityPointDto(),
    val bounds: MyCityBoundsDto = MyCityBoundsDto(),
    val counts: MyCityCountsDto = MyCityCountsDto(),
    val vectorReady: Boolean = false,
    val unlock: MyCityUnlockDto = MyCityUnlockDto(),
) {
    /** Non-blank province and country code, joined with " · ". */
    val region: String get() = listOf(province, countryCode).filter { it.isNotBlank() }.joinToString(" · ")
}
