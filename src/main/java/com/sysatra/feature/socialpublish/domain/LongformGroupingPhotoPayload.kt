/*
 * Serializable photo that carries its image as Base64 text, together with its width and height.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
data class LongformGroupingPhotoPayload(
    val base64: String,
    val width: Int,
    val height: Int,
)
