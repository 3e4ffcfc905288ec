/*
 * Holds one detected face's box, quality score and embedding, with equality redefined so that the
 * embedding array is compared by its contents.
 */
package com.sysatra.app.indexing

import android.graphics.RectF

data class DetectedFace(
    val boundingBox: RectF,
    val qualityScore: Float,
    val embedding: FloatArray,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DetectedFace) return false
        return boundingBox == other.boundingBox && qualityScore == other.qualityScore &&
            embedding.contentEquals(other.embedding)
    }

    /**
     * The hash mixes the same three fields that equals compares, so equal faces get equal hashes.
     */
    override fun hashCode(): Int {
        var result = boundingBox.hashCode()
        result = 31 * result + qualityScore.hashCode()
        result = 31 * result + embedding.contentHashCode()
        return result
    }
}
