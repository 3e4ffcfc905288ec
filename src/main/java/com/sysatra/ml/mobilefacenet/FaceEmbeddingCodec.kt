package com.sysatra.ml.mobilefacenet

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Face embeddings are stored as little-endian float32 blobs, 4 bytes per value: a 128-d S-Face
 * vector takes 512 bytes, a legacy 512-d vector 2048 bytes.
 */
object FaceEmbeddingCodec {
    fun toBytes(values: FloatArray): ByteArray {
        val buffer = ByteBuffer.allocate(values.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        values.forEach(buffer::putFloat)
        return buffer.array()
    }

    /** Null for a missing or empty blob, or one whose length is not a whole number of floats. */
    fun fromBytes(bytes: ByteArray?): FloatArray? {
        if (bytes == null || bytes.isEmpty() || bytes.size % 4 != 0) return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(bytes.size / 4) { buffer.float }
    }
}
