/*
 * Holds one named map location with coordinates as a record that kotlinx.serialization can encode
 * and decode.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks a key still decodes.
 */
@Serializable
data class MyCityMapPointDto(
    val poiId: String = "",
    val name: String = "",
    val category: String = "",
    val group: String = "",
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    val brandKey: String = "",
    val brandRank: Int = 0,
)
