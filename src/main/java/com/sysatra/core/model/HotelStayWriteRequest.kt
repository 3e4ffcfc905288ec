/*
 * Holds a hotel stay as a kotlinx.serialization payload, with SerialName giving multi-word
 * properties snake_case keys.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is non-null with no default, so decoding input that lacks any key throws a
 * MissingFieldException.
 */
@Serializable
data class HotelStayWriteRequest(
    val id: String,
    @SerialName("user_id") val userId: String,
    @SerialName("property_id") val propertyId: String,
    @SerialName("identity_id") val identityId: String,
    @SerialName("hotel_name") val hotelName: String,
    val brand: String,
    val group: String,
    @SerialName("check_in") val checkIn: String,
    @SerialName("check_out") val checkOut: String,
    val note: String,
    @SerialName("catalog_version") val catalogVersion: String,
    val confirmed: Boolean,
    @SerialName("expected_revision") val expectedRevision: Int,
)
