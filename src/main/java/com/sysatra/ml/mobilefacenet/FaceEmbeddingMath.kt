package com.sysatra.ml.mobilefacenet

import com.sysatra.ml.mobileclip.ClipEmbeddingMath

/** Face embeddings share the CLIP vector math. */
object FaceEmbeddingMath {
    /** Cosine of the two vectors; vectors of different or zero length, or a zero vector, give 0. */
    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float = 1f - ClipEmbeddingMath.cosineDistance(a, b)

    /** Normalizes [values] in place and returns it; a near-zero vector comes back unchanged. */
    fun l2Normalize(values: FloatArray): FloatArray = ClipEmbeddingMath.l2Normalize(values)
}
