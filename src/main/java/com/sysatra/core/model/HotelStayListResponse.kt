/*
 * Serializable page of stay records, a cursor and a string-keyed properties map.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HotelStayListResponse(
    val items: List<HotelStayRecord> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String = "",
    val properties: Map<String, HotelHistoryProperty> = emptyMap(),
)
