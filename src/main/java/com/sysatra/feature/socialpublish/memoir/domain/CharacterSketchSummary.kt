/*
 * Serializable summary of visited cities, photo and event totals, year span and place categories,
 * read from snake_case JSON keys; absent place_categories decodes as empty.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 人物速描汇总。
 */
@Serializable
data class CharacterSketchSummary(
    val cities: List<City>,
    @SerialName("total_photos") val totalPhotos: Int,
    @SerialName("total_events") val totalEvents: Int,
    @SerialName("year_span") val yearSpan: String,
    @SerialName("place_categories")
    val placeCategories: List<PlaceCategory> = emptyList(),
) {
    /**
     * Checks only cities, so nonzero totals or categories still count as empty.
     */
    val isEmpty: Boolean get() = cities.isEmpty()

    /**
     * Visit dates stay raw strings, unparsed.
     */
    @Serializable
    data class City(
        val name: String,
        val visits: Int,
        @SerialName("first_visit") val firstVisit: String,
        @SerialName("last_visit") val lastVisit: String,
    )

    @Serializable
    data class PlaceCategory(
        val category: String,
        @SerialName("place_count") val placeCount: Int,
    )
}
