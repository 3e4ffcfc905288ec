/*
 * Holds a shop card for kotlinx serialization, where only id and business_name are required and
 * other keys fall back to defaults.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys business_name and cta_default map onto the camelCase properties.
 */
@Serializable
data class ShopCardDTO(
    val id: String,
    @SerialName("business_name") val businessName: String,
    val category: String? = null,
    val products: List<ShopProductDTO> = emptyList(),
    val atmosphere: String = "",
    val highlights: String = "",
    @SerialName("cta_default") val ctaDefault: String = "",
)
