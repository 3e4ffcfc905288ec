package com.sysatra.feature.people

import com.sysatra.core.database.PhotoFaceEntity
import java.util.Base64

/**
 * Builds the person-match vectors uploaded when a person is shared, encoded
 * from embeddings already stored on this device.
 */
object PersonShareVectors {
    /** Default number of exemplar vectors sent per person. */
    const val EXEMPLAR_MAX_COUNT = 8

    /**
     * Encodes a vector as a base64 string. Returns `null` for missing or
     * empty input.
     */
    fun encodeBytes(bytes: ByteArray?): String? =
        if (bytes == null || bytes.isEmpty()) null
        else Base64.getEncoder().encodeToString(bytes)

    /**
     * Encodes up to [maxCount] exemplar vectors for a person, highest quality
     * score first, skipping faces without an embedding and duplicates of the
     * same photo/face box. Returns `null` (not an empty list) when no usable
     * vector exists.
     */
    fun encodeExemplars(
        faces: List<PhotoFaceEntity>,
        maxCount: Int = EXEMPLAR_MAX_COUNT,
    ): List<String>? {
        // An empty list or a non-positive cap returns null without encoding anything.
        if (faces.isEmpty() || maxCount <= 0) return null
        val seen = LinkedHashSet<String>()
        // Sorting before deduplication means the highest-scoring face for each photo and box is
        // the one kept.
        val encoded = faces
            .sortedByDescending { it.qualityScore }
            .asSequence()
            .mapNotNull { face ->
                val bytes = face.embedding
                if (bytes == null || bytes.isEmpty()) return@mapNotNull null
                // Exemplars are unique by photo and face box position.
                val bboxKey = "${face.mediaId}|${(face.bboxLeft * 1000).toInt()}|${(face.bboxTop * 1000).toInt()}"
                // Coordinates are truncated to thousandths: mediaId 42, left 0.1234, top 0.5 gives
                // "42|123|500". Boxes that differ by less than 0.001 therefore collide.
                if (!seen.add(bboxKey)) return@mapNotNull null
                Base64.getEncoder().encodeToString(bytes)
            }
            .take(maxCount)
            .toList()
        // Callers get null, never an empty list.
        return encoded.ifEmpty { null }
    }
}
