/*
 * Serializable shipping address whose snake_case JSON keys are bound through SerialName, with
 * postal code and default flag falling back to their defaults when absent.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShippingAddressDto(
    val id: String,
    @SerialName("recipient_name")
    val recipientName: String,
    val phone: String,
    val province: String,
    val city: String,
    val district: String,
    @SerialName("line1")
    val line1: String,
    @SerialName("postal_code")
    val postalCode: String = "",
    @SerialName("is_default")
    val isDefault: Boolean = false,
) {
    /**
     * Joins the non-blank parts from province to line1 with single spaces, leaving out recipient,
     * phone and postal code.
     */
    val oneLine: String
        get() = listOf(province, city, district, line1).filter { it.isNotBlank() }.joinToString(" ")
}
