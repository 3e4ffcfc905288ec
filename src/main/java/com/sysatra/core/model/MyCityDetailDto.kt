/*
 * Models a serializable city detail payload; every property has a default, so missing JSON fields
 * decode to empty sections.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityDetailDto(
    val city: MyCitySummaryDto = MyCitySummaryDto(),
    val unlock: MyCityUnlockDto = MyCityUnlockDto(),
    val groups: Map<String, MyCityGroupDto> = emptyMap(),
    val map: MyCityMapDto = MyCityMapDto(),
    val quota: MyCityQuotaDto = MyCityQuotaDto(),
) {
    /**
     * An absent key returns a new default group instead of null, so callers skip null checks.
     */
    fun group(key: String): MyCityGroupDto = groups[key] ?: MyCityGroupDto()
}
