/*
 * Serializable shop product record whose two optional text fields use snake_case keys on the wire.
 */
package com.sysatra.feature.socialpublish.domain

import java.util.UUID
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopProduct(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    @SerialName("short_description") val shortDescription: String? = null,
    @SerialName("price_hint") val priceHint: String? = null
)
