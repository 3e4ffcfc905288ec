/*
 * Serializable product record with a required name and optional description, price and image link,
 * read from the JSON key image_url.
 */
package com.sysatra.feature.socialpublish.service

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProductDTO(
    val name: String,
    val desc: String? = null,
    val price: String? = null,
    @SerialName("image_url") val imageUrl: String? = null
)
