/*
 * Serializable search result: a version and its properties, empty by default.
 */
package com.sysatra.core.model

import kotlinx.serialization.Serializable

@Serializable
data class HotelHistorySearchResponse(val version: String, val items: List<HotelHistoryProperty> = emptyList())
