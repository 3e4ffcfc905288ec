/*
 * Holds one stored photo's embedding vector together with that photo's media id.
 */
package com.sysatra.feature.socialpublish.domain

data class ProductReferenceEmbedding(
    val mediaId: Long,
    val vector: FloatArray,
)
