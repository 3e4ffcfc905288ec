/*
 * Pulls the MP4 video appended after a Motion Photo JPEG and the still image in front of it, and
 * adds byte-level probes for XMP, HEIC brands and HDR gain-map hints. extractMp4 first uses the
 * trailer length declared in XMP (MicroVideoOffset, else an Item:Length tagged MotionPhoto),
 * measured back from the end of the blob. If that fails, it falls back to the last ftyp box found
 * anywhere. stillImageBytes prefers walking JPEG markers to the end of the primary image and only
 * then cuts off the extracted video. The object holds no mutable state, and every method works
 * only on the array passed in.
 */
package com.sysatra.feature.shared

import com.sysatra.feature.common.LiveMotionDownloadService

/**
 * Recovers the trailing MP4 of a Motion Photo from JPEG blobs.
 */
object MotionPhotoExtractor {
    /**
     * extractMp4 does not search blobs shorter than this at all.
     */
    private const val MIN_CONTAINER_BYTES = 64
    private const val MIN_STILL_BYTES = 4
    private const val MIN_VIDEO_BYTES = 32
    /**
     * hasHdrGainMap decodes only this many leading bytes (96 KiB), so it never sees gain-map text
     * that appears later in the file.
     */
    private const val HDR_SCAN_BYTES = 96 * 1024

    /**
     * Accepts both the attribute form (=" or =') and the element form (>) of the XMP property,
     * with group 1 holding the digits.
     */
    private val MOTION_PHOTO_FLAG =
        Regex("GCamera:MotionPhoto(?:=[\"']|>)(\\d+)", RegexOption.IGNORE_CASE)
    private val MICRO_VIDEO_OFFSET =
        Regex("GCamera:MicroVideoOffset(?:=[\"']|>)(\\d+)", RegexOption.IGNORE_CASE)
    /**
     * The two alternatives cover Semantic-before-Length and Length-before-Semantic; [^>]* keeps
     * both attributes inside one tag, and only one of groups 1 or 2 is filled per match.
     */
    private val MOTION_ITEM_LENGTH = Regex(
        "Item:Semantic\\s*=\\s*[\"']MotionPhoto[\"'][^>]*Item:Length\\s*=\\s*[\"'](\\d+)[\"']|" +
            "Item:Length\\s*=\\s*[\"'](\\d+)[\"'][^>]*Item:Semantic\\s*=\\s*[\"']MotionPhoto[\"']",
        setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
    )

    private val XMP_BEGIN = "<?xpacket begin".toByteArray(Charsets.UTF_8)
    private val XMP_END = "<?xpacket end".toByteArray(Charsets.UTF_8)
    private val XMP_META = "<x:xmpmeta".toByteArray(Charsets.UTF_8)
    private val XMP_META_END = "</x:xmpmeta>".toByteArray(Charsets.UTF_8)
    private val JPEG_SOI0 = 0xFF.toByte()
    private val JPEG_SOI1 = 0xD8.toByte()
    private val JPEG_MARKER = 0xFF.toByte()
    /**
     * Kept as Int because it is compared with a marker value already masked to 0..255.
     */
    private val JPEG_SOS = 0xDA

    /**
     * Returns the bytes from the MP4 start to the end of the blob, or null. The XMP route is used
     * when its slice passes sliceIfValid. Otherwise, including when XMP gives a length whose slice
     * fails, the ftyp scan decides.
     */
    fun extractMp4(bytes: ByteArray): ByteArray? {
        if (bytes.size < MIN_CONTAINER_BYTES) return null
        offsetFromXmp(bytes)?.let { offset ->
            sliceIfValid(bytes, offset)?.let { return it }
        }
        return scanLastFtyp(bytes)
    }

    /** XMP declares a Motion Photo MP4 trailer or sets the MotionPhoto flag. */
    fun declaresMotionPhoto(header: ByteArray, fileSize: Long): Boolean {
        // The header may be only a prefix of the file, so the range check uses fileSize rather
        // than header.size. For example, a trailer length of 500000 in a 3000000-byte file returns
        // true, while 10 falls through to the MotionPhoto=1 flag.
        val xmp = extractXmp(header) ?: return false
        val trailerLen = trailerLength(xmp)
        if (trailerLen != null && trailerLen in MIN_VIDEO_BYTES until fileSize) return true
        return MOTION_PHOTO_FLAG.find(xmp)?.groupValues?.getOrNull(1)?.toIntOrNull() == 1
    }

    /** True if the blob *looks like* it has an XMP document that might contain motion-photo data (may be truncated). */
    fun containsXmp(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        // ISO-8859-1 maps each byte to exactly one char, so any binary input decodes and char
        // positions equal byte positions.
        val header = String(bytes, Charsets.ISO_8859_1)
        return header.contains("<?xpacket begin") || header.contains("<x:xmpmeta")
    }

    /**
     * XMP open tag present but no close tag, e.g. when the blob is truncated.
     */
    fun xmpOpenedButNotClosed(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        val header = String(bytes, Charsets.ISO_8859_1)
        // Either opening form counts, and either closing form cancels it, so a begin packet
        // followed only by </x:xmpmeta> is reported as closed.
        val opened = header.contains("<?xpacket begin") || header.contains("<x:xmpmeta")
        val closed = header.contains("<?xpacket end") || header.contains("</x:xmpmeta>")
        return opened && !closed
    }

    fun tailContainsFtyp(tail: ByteArray): Boolean {
        if (tail.size < 12) return false
        // Looks for ftyp at i+4, after a box's four-byte size field; i stops at size-8 so i+7
        // stays in range.
        for (i in 0..tail.size - 8) {
            if (tail[i + 4] == FTYP[0] && tail[i + 5] == FTYP[1] &&
                tail[i + 6] == FTYP[2] && tail[i + 7] == FTYP[3]
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Still frame for a JPEG entry: primary JPEG only, not the trailing MP4.
     * Falls back to cutting off the extracted MP4, then to the whole blob.
     */
    fun stillImageBytes(bytes: ByteArray): ByteArray {
        // Non-JPEG input, including HEIC, is returned unchanged.
        if (!isJpeg(bytes)) return bytes
        primaryJpegBytes(bytes)?.let { return it }
        extractMp4(bytes)?.let { video ->
            val imageSize = bytes.size - video.size
            if (imageSize >= MIN_STILL_BYTES) return bytes.copyOfRange(0, imageSize)
        }
        return bytes
    }

    /** Primary JPEG portion before the Motion Photo MP4 trailer, or null if not a JPEG we can walk. */
    fun primaryJpegBytes(bytes: ByteArray): ByteArray? {
        val end = jpegEndOffset(bytes) ?: return null
        if (end < MIN_STILL_BYTES) return null
        return bytes.copyOfRange(0, end)
    }

    fun isJpeg(bytes: ByteArray): Boolean =
        bytes.size >= 2 && bytes[0] == JPEG_SOI0 && bytes[1] == JPEG_SOI1

    fun isHeic(bytes: ByteArray): Boolean {
        if (bytes.size < 12) return false
        // Checks for an ftyp box at offset 0, then compares its major brand at bytes 8..11 with
        // HEIC_BRANDS.
        if (bytes[4] != FTYP[0] || bytes[5] != FTYP[1] ||
            bytes[6] != FTYP[2] || bytes[7] != FTYP[3]
        ) {
            return false
        }
        val brand = String(bytes, 8, 4, Charsets.US_ASCII)
        return brand in HEIC_BRANDS
    }

    fun hasHdrGainMap(bytes: ByteArray): Boolean {
        val head = String(bytes, 0, minOf(bytes.size, HDR_SCAN_BYTES), Charsets.ISO_8859_1)
        return head.contains("hdrgm", ignoreCase = true) ||
            head.contains("GainMap", ignoreCase = true)
    }

    /** Offset just past the primary image's EOI marker, i.e. where a trailer would begin. */
    internal fun jpegEndOffset(bytes: ByteArray): Int? {
        // Walks the markers from just after SOI. Segments with a length field are jumped by that
        // length, which includes its own two bytes. After SOS, the entropy-coded data is scanned
        // until a real marker. Example: SOI, then an APP segment whose length field is 16, then
        // EOI gives 2+2+16+2 = 22.
        if (!isJpeg(bytes)) return null
        var i = 2
        val len = bytes.size
        while (i < len) {
            // Stray non-marker bytes between segments are skipped rather than rejected, and runs
            // of 0xFF padding are collapsed below.
            while (i < len && bytes[i] != JPEG_MARKER) i++
            if (i >= len) return null
            while (i < len && bytes[i] == JPEG_MARKER) i++
            if (i >= len) return null
            val marker = bytes[i].toInt() and 0xFF
            i++
            when {
                marker == 0xD9 -> return i
                marker == JPEG_SOS -> {
                    // A truncated length field ends the walk with null instead of reading past the
                    // end.
                    if (i + 2 > len) return null
                    val segmentLen = ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)
                    // A length below 2 could not cover its own field and would stall or rewind the
                    // walk.
                    if (segmentLen < 2) return null
                    i += segmentLen
                    // Skip entropy-coded data: stuffed bytes and restart markers do not end the scan.
                    while (i < len - 1) {
                        if (bytes[i] != JPEG_MARKER) {
                            i++
                            continue
                        }
                        val next = bytes[i + 1].toInt() and 0xFF
                        when {
                            // FF 00 is a stuffed data byte and FF D0..D7 a restart marker, so both
                            // stay inside the scan. Any other byte after FF breaks with i on that
                            // FF, and the outer loop then reads it as the next marker.
                            next == 0x00 -> i += 2
                            next in 0xD0..0xD7 -> i += 2
                            // Fill byte: advance by one so the following FF pair is examined.
                            next == 0xFF -> i++
                            else -> break
                        }
                    }
                }
                // Standalone markers with no length field: carry on right after the marker byte.
                marker == 0x01 || marker in 0xD0..0xD7 || marker == 0xD8 -> Unit
                else -> {
                    if (i + 2 > len) return null
                    val segmentLen = ((bytes[i].toInt() and 0xFF) shl 8) or (bytes[i + 1].toInt() and 0xFF)
                    if (segmentLen < 2) return null
                    i += segmentLen
                }
            }
        }
        return null
    }

    private fun offsetFromXmp(bytes: ByteArray): Int? {
        val xmp = extractXmp(bytes) ?: return null
        val trailerLen = trailerLength(xmp) ?: return null
        // Rejects zero, negative and whole-file lengths. For example, a 10000-byte blob with a
        // length of 3000 gives offset 7000.
        if (trailerLen <= 0 || trailerLen >= bytes.size) return null
        val offset = bytes.size - trailerLen.toInt()
        if (offset !in 1 until bytes.size) return null
        return offset
    }

    private fun trailerLength(xmp: String): Long? {
        // MicroVideoOffset takes precedence over any Item:Length entry; a value that does not
        // parse as Long falls through to the Item search.
        MICRO_VIDEO_OFFSET.find(xmp)?.groupValues?.getOrNull(1)?.toLongOrNull()?.let { return it }
        val match = MOTION_ITEM_LENGTH.find(xmp) ?: return null
        // Only one regex alternative captures; the other group is empty, so its toLongOrNull is
        // null and the filled group is used.
        return match.groupValues[1].toLongOrNull() ?: match.groupValues[2].toLongOrNull()
    }

    private fun extractXmp(bytes: ByteArray): String? {
        // Prefers the xpacket wrapper and, if its begin or end is missing, falls back to the
        // x:xmpmeta element. End tags are searched from the begin index, so an earlier stray end
        // is not matched. It returns null unless a complete pair exists, so a truncated header
        // makes declaresMotionPhoto false.
        val xpBegin = indexOf(bytes, XMP_BEGIN)
        if (xpBegin != null) {
            val xpEnd = indexOf(bytes, XMP_END, xpBegin)
            if (xpEnd != null) {
                val slice = bytes.copyOfRange(xpBegin, minOf(xpEnd + XMP_END.size, bytes.size))
                return runCatching { String(slice, Charsets.UTF_8) }.getOrNull()
            }
        }
        val metaStart = indexOf(bytes, XMP_META) ?: return null
        val metaEnd = indexOf(bytes, XMP_META_END, metaStart) ?: return null
        val slice = bytes.copyOfRange(metaStart, minOf(metaEnd + XMP_META_END.size, bytes.size))
        return runCatching { String(slice, Charsets.UTF_8) }.getOrNull()
    }

    private fun scanLastFtyp(bytes: ByteArray): ByteArray? {
        var lastStart = -1
        // Keeps the last hit, so the slice is the shortest tail starting at an ftyp box; a blob
        // under 8 bytes makes the range empty.
        for (i in 0..bytes.size - 8) {
            if (bytes[i + 4] == 'f'.code.toByte() && bytes[i + 5] == 't'.code.toByte() &&
                bytes[i + 6] == 'y'.code.toByte() && bytes[i + 7] == 'p'.code.toByte()
            ) {
                lastStart = i
            }
        }
        // A match at 0 would mean the whole blob is the video with nothing in front, which is not
        // treated as a trailer.
        if (lastStart <= 0) return null
        return sliceIfValid(bytes, lastStart)
    }

    private fun sliceIfValid(bytes: ByteArray, offset: Int): ByteArray? {
        // Needs more than 8 bytes after offset. The slice must also pass
        // LiveMotionDownloadService.hasFtyp and be at least MIN_VIDEO_BYTES long.
        if (offset <= 0 || offset >= bytes.size - 8) return null
        val slice = bytes.copyOfRange(offset, bytes.size)
        if (!LiveMotionDownloadService.hasFtyp(slice) || slice.size < MIN_VIDEO_BYTES) return null
        return slice
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int = 0): Int? {
        // An empty needle, or a haystack with fewer than needle.size bytes after from, gives null.
        if (needle.isEmpty() || haystack.size - from < needle.size) return null
        outer@ for (i in from..haystack.size - needle.size) {
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) continue@outer
            }
            return i
        }
        return null
    }

    /**
     * Declared below the methods that read it; all of the object's initializers have run before
     * those methods can be called from outside.
     */
    private val FTYP = "ftyp".toByteArray(Charsets.US_ASCII)
    /**
     * Major brands accepted by isHeic, which include generic HEIF and AVIF brands as well as HEIC
     * ones.
     */
    private val HEIC_BRANDS = setOf(
        "heic", "heix", "heif", "mif1", "msf1", "avif",
    )
}
