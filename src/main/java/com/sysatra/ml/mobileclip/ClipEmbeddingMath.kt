/*
 * Vector helpers for comparing embeddings. l2Normalize scales an array in place to unit length,
 * and cosineDistance returns 1 minus cosine similarity.
 */
package com.sysatra.ml.mobileclip

object ClipEmbeddingMath {
    fun l2Normalize(values: FloatArray): FloatArray {
        var sum = 0f
        for (value in values) sum += value * value
        val norm = kotlin.math.sqrt(sum)
        // Near-zero vectors are returned untouched to avoid dividing by almost nothing.
        if (norm <= 1e-6f) return values
        for (index in values.indices) values[index] /= norm
        return values
    }

    fun cosineDistance(a: FloatArray, b: FloatArray): Float {
        val count = minOf(a.size, b.size)
        // Empty or mismatched-length inputs count as fully dissimilar, distance 1.
        if (count == 0 || a.size != b.size) return 1f
        var dot = 0f
        var na = 0f
        var nb = 0f
        for (index in 0 until count) {
            dot += a[index] * b[index]
            na += a[index] * a[index]
            nb += b[index] * b[index]
        }
        // The 1e-8 term keeps a zero vector from dividing by zero; it then yields distance 1.
        val denom = kotlin.math.sqrt(na) * kotlin.math.sqrt(nb) + 1e-8f
        return 1f - dot / denom
    }
}
