/*
 * Serializable place record with two computed properties that summarize its source entries.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class MyCityPlaceDto(
    val id: String = "",
    val name: String = "",
    val category: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val unlocated: Boolean = false,
    val brandKey: String = "",
    val brandRank: Int = 0,
    val group: String = "",
    val sources: List<MyCityPlaceSourceDto> = emptyList(),
    val mapSelected: Boolean = false,
) {
    /**
     * Blank labels are dropped before joining, so labels A, blank, B give "A / B"; with no sources
     * or only blank labels it falls back to 地点库.
     */
    val sourceLabel: String
        get() = sources
            .map { it.label }
            .filter { it.isNotBlank() }
            .joinToString(" / ")
            .ifBlank { "地点库" }

    /**
     * False for an empty source list.
     */
    val hasCitySave: Boolean
        get() = sources.any { it.kind == "city_save" }
}
