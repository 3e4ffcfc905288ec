package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商品 DTO。
 */
@Serializable
data class ShopProductDTO(
    val id: String,
    val name: String,
    @SerialName("short_description") val shortDescription: String? = null,
    @SerialName("price_hint") val priceHint: String? = null,
)
