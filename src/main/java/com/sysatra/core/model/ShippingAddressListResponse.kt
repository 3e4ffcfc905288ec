package com.sysatra.core.model

import kotlinx.serialization.Serializable

/** A body without "items" decodes to an empty list. */
@Serializable
data class ShippingAddressListResponse(
    val items: List<ShippingAddressDto> = emptyList(),
)
