/*
 * Bundles layout features, raw OCR text and a face count into one value.
 */
package com.sysatra.feature.socialpublish.domain

data class SocialDigestExtracted(
    val features: ImageLayoutFeatures,
    val rawOcr: String,
    val faceCount: Int,
)
