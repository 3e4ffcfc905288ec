/*
 * Converts 768-float embedding vectors to and from little-endian byte arrays and classifies stored
 * blobs by their length alone. encode always writes float32 (3072 bytes). decode reads 3072 bytes
 * as float32 and 1536 bytes as float16. Legacy 2048-byte blobs are only recognized, never decoded.
 */
package com.sysatra.ml.mobileclip

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ClipEmbeddingBlob {
    fun isCurrent(bytes: ByteArray?): Boolean {
        if (bytes == null) return false
        return bytes.size == ClipEmbeddingModel.FLOAT32_BYTE_COUNT ||
            bytes.size == ClipEmbeddingModel.FLOAT16_BYTE_COUNT
    }

    fun isLegacyMobileClipS0(bytes: ByteArray?): Boolean =
        bytes != null && bytes.size == ClipEmbeddingModel.LEGACY_MOBILECLIP_S0_FLOAT32_BYTE_COUNT

    fun encode(vector: FloatArray): ByteArray? {
        // A vector of any other length returns null instead of under- or overfilling the fixed
        // buffer.
        if (vector.size != ClipEmbeddingModel.DIMENSION) return null
        val buffer = ByteBuffer.allocate(ClipEmbeddingModel.FLOAT32_BYTE_COUNT)
            .order(ByteOrder.LITTLE_ENDIAN)
        vector.forEach(buffer::putFloat)
        return buffer.array()
    }

    fun decode(bytes: ByteArray?): FloatArray? {
        if (bytes == null) return null
        // Byte length picks the format; every other size, legacy blobs included, gives null.
        return when (bytes.size) {
            ClipEmbeddingModel.FLOAT16_BYTE_COUNT -> decodeFloat16(bytes)
            ClipEmbeddingModel.FLOAT32_BYTE_COUNT -> decodeFloat32(bytes)
            else -> null
        }
    }

    private fun decodeFloat32(bytes: ByteArray): FloatArray {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(ClipEmbeddingModel.DIMENSION) { buffer.float }
    }

    private fun decodeFloat16(bytes: ByteArray): FloatArray {
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(ClipEmbeddingModel.DIMENSION) {
            // The mask undoes sign extension of the short so the raw 16 bits reach the converter
            // unchanged.
            float16BitsToFloat(buffer.short.toInt() and 0xFFFF)
        }
    }

    /**
     * Maps binary16 bits to binary32 bits: the sign moves to bit 31, the exponent is rebiased from
     * 15 to 127, and the 10-bit fraction shifts up 13 places. For example, 0x3C00 has exponent 15
     * and fraction 0, which becomes exponent 127, i.e. 1.0f.
     */
    internal fun float16BitsToFloat(bits: Int): Float {
        val sign = bits ushr 15
        val exponent = bits ushr 10 and 0x1F
        val fraction = bits and 0x03FF
        val floatBits = when {
            exponent == 0 -> {
                // A zero fraction keeps only the sign bit, giving +0 or -0.
                if (fraction == 0) sign shl 31 else {
                    // 非规格化数：左移直到隐含位出现，再折算指数
                    var exp = -1
                    var frac = fraction
                    // Trace for fraction 0x200: one shift reaches 0x400, exp becomes 0, the
                    // fraction becomes 0, and the exponent is 112, i.e. 2^-15.
                    do {
                        frac = frac shl 1
                        exp++
                    } while ((frac and 0x0400) == 0)
                    frac = frac and 0x03FF
                    (sign shl 31) or ((127 - 15 - exp) shl 23) or (frac shl 13)
                }
            }

            // An all-ones exponent becomes 0xFF and keeps the fraction, so infinities stay
            // infinite and NaNs stay NaN.
            exponent == 0x1F -> (sign shl 31) or (0xFF shl 23) or (fraction shl 13)
            else -> (sign shl 31) or ((exponent + (127 - 15)) shl 23) or (fraction shl 13)
        }
        return java.lang.Float.intBitsToFloat(floatBits)
    }
}
