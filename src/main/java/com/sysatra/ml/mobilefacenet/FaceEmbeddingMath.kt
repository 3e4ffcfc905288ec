package com.sysatra.ml.mobilefacenet

import kotlin.math.sqrt

object FaceEmbeddingMath {
    /**
     * Cosine of the two vectors, -1..1. Vectors of different or zero length give -1, the lowest
     * value, so they never match; a zero vector gives 0.
     */
    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        if (a.isEmpty() || a.size != b.size) return -1f
        var dot = 0f
        var na = 0f
        var nb = 0f
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        val denom = sqrt(na) * sqrt(nb)
        if (denom <= 1e-12f) return 0f
        return dot / denom
    }

    /** A new unit-length copy; a near-zero vector comes back as an unchanged copy. */
    fun l2Normalize(values: FloatArray): FloatArray {
        var sum = 0f
        for (v in values) sum += v * v
        val norm = sqrt(sum)
        if (norm <= 1e-6f) return values.copyOf()
        return FloatArray(values.size) { values[it] / norm }
    }
}
