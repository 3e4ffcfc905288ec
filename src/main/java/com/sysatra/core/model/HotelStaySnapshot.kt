/*
 * Holds a serializable hotel stay record, checks its fields against length and date limits, and
 * builds a write request from it using a caller-supplied id, revision and user.
 */
package com.sysatra.core.model

import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Length limits count Unicode code points, so a surrogate pair counts as one. Dates are compared
 * as strings against today's UTC ISO date. That ordering holds only for equal-length strings,
 * hence the length check before checkOut >= checkIn. An empty checkOut is accepted with no date
 * checks.
 */
@Serializable data class HotelStaySnapshot(@SerialName("property_id") val propertyId: String = "", @SerialName("identity_id") val identityId: String = "", @SerialName("hotel_name") val hotelName: String = "", val brand: String = "", val group: String = "", @SerialName("check_in") val checkIn: String = "", @SerialName("check_out") val checkOut: String = "", val note: String = "", @SerialName("catalog_version") val catalogVersion: String = "") { fun isValid(today: String = LocalDate.now(ZoneOffset.UTC).toString()): Boolean = hotelName.isNotBlank() && hotelName.codePointCount(0, hotelName.length) <= 200 && brand.codePointCount(0, brand.length) <= 120 && group.codePointCount(0, group.length) <= 120 && note.codePointCount(0, note.length) <= 2_000 && validHotelStayDate(checkIn) && checkIn <= today && (checkOut.isEmpty() || validHotelStayDate(checkOut) && checkOut.length == checkIn.length && checkOut >= checkIn && checkOut <= today); fun request(id: String, revision: Int, userId: String): HotelStayWriteRequest = HotelStayWriteRequest(id, userId, propertyId, identityId, hotelName, brand, group, checkIn, checkOut, note, catalogVersion, true, revision) }
