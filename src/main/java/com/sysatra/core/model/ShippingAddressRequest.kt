package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body for creating or editing a shipping address: the fields of [ShippingAddressDto] less id. */
@Serializable
data class ShippingAddressRequest(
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
)
