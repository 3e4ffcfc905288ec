/*
 * Builds match candidates from the products' stored photo embeddings and ranks those products
 * against a query embedding. candidates drops photos whose blob does not decode, then drops
 * products left with none. match scores each candidate by its best reference through cosine and
 * keeps the top results above a threshold.
 */
package com.sysatra.feature.socialpublish.domain

object ProductRecognizer {

    fun candidates(from: List<ProductItem>): List<ProductEmbeddingCandidate> =
        from.mapNotNull { product ->
            val refs = product.photos.mapNotNull { photo ->
                val vector = photo.embeddingBlob.toFloatArrayOrNull() ?: return@mapNotNull null
                ProductReferenceEmbedding(photo.mediaId, vector)
            }
            if (refs.isEmpty()) {
                null
            } else {
                ProductEmbeddingCandidate(
                    name = product.name,
                    note = product.description,
                    referenceEmbeddings = refs,
                )
            }
        }

    fun match(
        queryEmbedding: FloatArray,
        candidates: List<ProductEmbeddingCandidate>,
        topK: Int = 3,
        minimumScore: Float = 0.28f,
    ): List<ProductMatch> {
        // A non-positive topK or an empty query yields no matches.
        if (topK <= 0 || queryEmbedding.isEmpty()) return emptyList()
        return candidates.mapNotNull { candidate ->
            var bestScore = 0f
            var bestMediaId = -1L
            candidate.referenceEmbeddings.forEach { reference ->
                if (reference.vector.size == queryEmbedding.size && reference.vector.isNotEmpty()) {
                    val score = cosine(queryEmbedding, reference.vector)
                    if (score > bestScore) {
                        bestScore = score
                        bestMediaId = reference.mediaId
                    }
                }
            }
            // This drops a candidate whose best score is below minimumScore or that had no scoring
            // reference. For example, best scores 0.5, 0.2 and 0.9 with topK 2 give 0.9, then 0.5.
            if (bestScore < minimumScore || bestMediaId < 0) {
                null
            } else {
                ProductMatch(
                    name = candidate.name,
                    note = candidate.note,
                    score = bestScore,
                    matchedMediaId = bestMediaId,
                    referenceCount = candidate.referenceEmbeddings.size,
                )
            }
        }
            .sortedByDescending { it.score }
            .take(topK)
    }

    /**
     * Sums the element-wise products of the two vectors, and returns 0 for unequal sizes or empty
     * input.
     */
    fun cosine(a: FloatArray, b: FloatArray): Float {
        if (a.size != b.size || a.isEmpty()) return 0f
        var dot = 0f
        for (index in a.indices) dot += a[index] * b[index]
        return dot
    }
}
