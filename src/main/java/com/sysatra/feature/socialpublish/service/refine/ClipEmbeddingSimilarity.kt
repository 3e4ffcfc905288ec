/*
 * Decodes stored vectors of little-endian 4-byte floats and scores two vectors by cosine
 * similarity. Mismatched, empty or degenerate input returns null or 0f rather than throwing or
 * producing NaN.
 */
package com.sysatra.feature.socialpublish.service.refine

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * CLIP 向量的相似度与序列化辅助。
 *
 * 向量以 little-endian 4 字节/float 持久化：
 * wrap ByteBuffer LITTLE_ENDIAN → getFloat 即原顺序复原。
 */
object ClipEmbeddingSimilarity {

    /** 4 字节 little-endian/float → FloatArray；null/空/非 4 对齐返回 null。 */
    fun bytesToFloatArray(bytes: ByteArray?): FloatArray? {
        // A 10-byte input fails the alignment check and returns null, so a partial float is never
        // read.
        if (bytes == null || bytes.isEmpty() || bytes.size % 4 != 0) return null
        val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val floats = FloatArray(bytes.size / 4)
        for (i in floats.indices) floats[i] = bb.float
        return floats
    }

    /**
     * 余弦相似度 ∈ [-1, 1]。维度不等/空数组返回 0f（不抛）。
     * 分母近零（退化向量）返回 0f，防 NaN/Inf。
     */
    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        if (a.size != b.size || a.isEmpty()) return 0f
        var dot = 0f
        var na = 0f
        var nb = 0f
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        val denom = sqrt(na) * sqrt(nb)
        // This catches an all-zero vector, whose zero norm would otherwise make dot / denom NaN.
        if (denom <= 1e-6f) return 0f
        return dot / denom
    }
}
