/*
 * Sorts media into image or video, either from a MIME type prefix or by sniffing the first bytes
 * of the data, and checks that the data plausibly holds that kind. Sniffing tries fixed image
 * signatures first and otherwise reads the brand after an "ftyp" tag, treating a listed brand as
 * an image and any other brand as video. isValidOriginalData ties these together: a MIME-derived
 * kind wins over the sniffed one, and image or unknown data must actually yield bounds from
 * BitmapFactory.
 */
package com.sysatra.feature.common

import android.graphics.BitmapFactory

enum class OriginalMediaKind {
    Image,
    Video;

    companion object {
        /**
         * The prefix match is case-sensitive, so "IMAGE/png" gives null.
         */
        fun kind(mimeType: String?): OriginalMediaKind? = when {
            mimeType.isNullOrBlank() -> null
            mimeType.startsWith("image/") -> Image
            mimeType.startsWith("video/") -> Video
            else -> null
        }

        /**
         * Only the first 16 bytes are searched, so an "ftyp" tag must start at offset 8 or earlier
         * for its brand to fit; a tag at offset 4, for example, puts the brand at bytes 8 through
         * 11.
         */
        fun kind(data: ByteArray): OriginalMediaKind? {
            if (data.size < HEADER_MIN_BYTES) return null
            val header = data.copyOfRange(0, minOf(data.size, HEADER_SCAN_BYTES))
            return when {
                isImageHeader(header) -> Image
                isVideoHeader(header) -> Video
                else -> null
            }
        }

        fun isValidImageData(data: ByteArray): Boolean = kind(data) == Image

        fun isValidVideoData(data: ByteArray): Boolean = kind(data) == Video

        fun isValidOriginalData(data: ByteArray, mimeType: String? = null): Boolean {
            // A video MIME type on image bytes yields false, because the video check needs an ftyp
            // brand outside the image set.
            return when (kind(mimeType) ?: kind(data)) {
                Image -> isDecodableBitmap(data)
                Video -> isValidVideoData(data)
                // Data of no recognized kind still passes if it decodes as a bitmap.
                null -> isDecodableBitmap(data)
            }
        }

        private fun isDecodableBitmap(data: ByteArray): Boolean {
            if (data.size < HEADER_MIN_BYTES) return false
            return try {
                // Decoding bounds only reads dimensions without allocating pixels; a zero or
                // negative width or height counts as undecodable.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                bounds.outWidth > 0 && bounds.outHeight > 0
            } catch (_: Throwable) {
                false
            }
        }

        private fun isImageHeader(header: ByteArray): Boolean =
            when {
                header.size >= 3 &&
                    header[0] == JPEG_SOI_0 &&
                    header[1] == JPEG_SOI_1 &&
                    header[2] == JPEG_MARKER -> true
                header.size >= PNG_MAGIC.size &&
                    header.copyOfRange(0, PNG_MAGIC.size).contentEquals(PNG_MAGIC) -> true
                header.size >= GIF_MAGIC.size &&
                    header.copyOfRange(0, GIF_MAGIC.size).contentEquals(GIF_MAGIC) -> true
                else -> ftypBrand(header)?.let { brand -> brand in IMAGE_BRANDS } ?: false
            }

        private fun isVideoHeader(header: ByteArray): Boolean {
            val brand = ftypBrand(header) ?: return false
            // Any brand outside the image set counts as video, including unrecognized ones.
            return brand !in IMAGE_BRANDS
        }

        // Reads the four-byte brand that follows the "ftyp" box type.
        private fun ftypBrand(header: ByteArray): String? {
            val ftypIdx = indexOf(header, FTYP)
            if (ftypIdx < 0) return null
            val brandStart = ftypIdx + FTYP.size
            if (brandStart + 4 > header.size) return null
            return String(header, brandStart, 4, Charsets.US_ASCII)
        }

        private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
            if (needle.isEmpty() || haystack.size < needle.size) return -1
            // A plain scan that returns the first match; the header is at most 16 bytes, so the
            // cost stays small.
            for (idx in 0..(haystack.size - needle.size)) {
                var match = true
                for (offset in needle.indices) {
                    if (haystack[idx + offset] != needle[offset]) {
                        match = false
                        break
                    }
                }
                if (match) return idx
            }
            return -1
        }

        private val PNG_MAGIC = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47)
        private val GIF_MAGIC = "GIF8".toByteArray(Charsets.US_ASCII)
        private val FTYP = "ftyp".toByteArray(Charsets.US_ASCII)
        private val IMAGE_BRANDS = setOf(
            "heic",
            "heix",
            "hevc",
            "hevx",
            "mif1",
            "msf1",
            "avif",
        )
        /**
         * Data shorter than this is rejected by both kind(data) and isDecodableBitmap before any
         * parsing.
         */
        private const val HEADER_MIN_BYTES = 12
        private const val HEADER_SCAN_BYTES = 16
        private const val JPEG_SOI_0: Byte = 0xFF.toByte()
        private const val JPEG_SOI_1: Byte = 0xD8.toByte()
        private const val JPEG_MARKER: Byte = 0xFF.toByte()
    }
}
