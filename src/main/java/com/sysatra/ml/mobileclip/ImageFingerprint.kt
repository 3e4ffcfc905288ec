/*
 * Groups an image's pHash string, CLIP embedding and optional duplicate-group id.
 */
package com.sysatra.ml.mobileclip

data class ImageFingerprint(
    val pHash: String,
    val clipEmbedding: FloatArray,
    val duplicateGroupId: String?,
)
