/*
 * Pairs a product name and optional note with its reference embeddings.
 */
package com.sysatra.feature.socialpublish.domain

data class ProductEmbeddingCandidate(
    val name: String,
    val note: String?,
    val referenceEmbeddings: List<ProductReferenceEmbedding>,
)
