package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A saved hotel stay as the server returns it. Only id is required; the other keys decode to
 * empty values when absent.
 */
@Serializable
data class HotelStayRecord(
    val id: String,
    @SerialName("property_id") val propertyId: String = "",
    @SerialName("identity_id") val identityId: String = "",
    @SerialName("hotel_name") val hotelName: String = "",
    val brand: String = "",
    val group: String = "",
    @SerialName("check_in") val checkIn: String = "",
    @SerialName("check_out") val checkOut: String = "",
    val note: String = "",
    @SerialName("catalog_version") val catalogVersion: String = "",
    val revision: Int = 0,
)
