/*
 * Mosaic input photo with optional color and embedding features.
 */
package com.sysatra.feature.mosaic.domain

data class MosaicCandidate(
    val localIdentifier: String,
    val colorFeature: MosaicColorFeature?,
    val semanticEmbedding: FloatArray?,
    val isRepresentative: Boolean = false,
)
