/*
 * Reads, writes and copies an image's capture time and GPS position, and normalises the order of a
 * JPEG's leading segments. Reading combines a hand-written walk of the Exif APP1 TIFF structure
 * with androidx ExifInterface, preferring the hand-parsed values. Writing and copying go through
 * temp files, because ExifInterface.saveAttributes needs a file to rewrite. Every output then
 * passes through ensureJfifThenExif, so a result that starts with SOI gets a JFIF APP0 segment
 * with Exif APP1 right after it. The helpers keep no state between calls, and each temp file is
 * deleted in a finally block.
 */
package com.sysatra.feature.common

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Original capture time / location of an image.
 */
data class OriginalCaptureMetadata(
    val dateTakenMillis: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
) {
    /**
     * True only when both coordinates are present and in range, and the pair is not exactly 0,0,
     * which is treated as "no fix". For example, 0.0,12.5 counts, but 0.0,0.0 does not.
     */
    val hasGps: Boolean
        get() = latitude != null && longitude != null &&
            latitude in -90.0..90.0 &&
            longitude in -180.0..180.0 &&
            !(latitude == 0.0 && longitude == 0.0)

    /**
     * Fills each missing field from fallback. A date of zero or less counts as missing on both
     * sides. Latitude and longitude are picked one at a time, so the result can mix one coordinate
     * from this object with the other from fallback.
     */
    fun merging(fallback: OriginalCaptureMetadata?): OriginalCaptureMetadata {
        // With no fallback the receiver is returned unchanged, and an existing non-positive date
        // is kept as it is.
        if (fallback == null) return this
        return OriginalCaptureMetadata(
            dateTakenMillis = dateTakenMillis?.takeIf { it > 0L } ?: fallback.dateTakenMillis?.takeIf { it > 0L },
            latitude = latitude ?: fallback.latitude,
            longitude = longitude ?: fallback.longitude,
        )
    }

    /**
     * Writes this capture date / GPS into [imageBytes] where the image lacks them,
     * then puts JFIF APP0 before Exif APP1.
     */
    fun ensureInImageBytes(imageBytes: ByteArray): ByteArray {
        // An empty input is returned as is, without the JFIF/Exif reordering.
        if (imageBytes.isEmpty()) return imageBytes

        // Reads back what the image already holds, so that existing values are never overwritten.
        val existing = fromImageBytes(imageBytes)
        // A date is written only if the image has none (absent or at most 0) and this object has a
        // positive one.
        val needDate = (existing.dateTakenMillis ?: 0L) <= 0L && (dateTakenMillis ?: 0L) > 0L
        // GPS is written only if the image fails hasGps and this object passes it. An image whose
        // stored position is 0,0 therefore gets new coordinates.
        val needGps = !existing.hasGps && hasGps
        var working = imageBytes
        if (needDate || needGps) {
            // The suffix comes from imageFileSuffix, so HEIF-branded input gets ".heic" and
            // everything else gets ".jpg".
            val tempFile = File.createTempFile("capture-embed-", imageFileSuffix(imageBytes))
            try {
                tempFile.writeBytes(imageBytes)
                // ExifInterface is opened on the temp file's path so that saveAttributes can
                // rewrite that file in place.
                val exif = ExifInterface(tempFile.absolutePath)
                if (needDate) {
                    // The same local-time string goes into all three date tags, so they agree.
                    val exifDate = exifDateTime(dateTakenMillis!!)
                    exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate)
                    exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate)
                    exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, exifDate)
                }
                if (needGps) {
                    // The GPS date stamp uses this object's date if it has one, and otherwise the
                    // date already in the image.
                    writeGps(exif, latitude!!, longitude!!, dateTakenMillis ?: existing.dateTakenMillis)
                }
                exif.saveAttributes()
                // The rewritten file is read back only after saveAttributes returns. Any exception
                // before that leaves working as the original bytes.
                working = tempFile.readBytes()
            } catch (_: Exception) {
                // Keep imageBytes
            } finally {
                // Runs on success and on failure, so no temp file is left behind.
                tempFile.delete()
            }
        }
        // Runs even when nothing was written or the write failed.
        return ensureJfifThenExif(working)
    }

    companion object {
        /**
         * Copies capture date + GPS from [sourceBytes] into [intoImage].
         * Uses file-based Exif; dest Orientation is reset to 1.
         */
        fun copyingCaptureFrom(sourceBytes: ByteArray, intoImage: ByteArray): ByteArray {
            // An empty source or an empty destination means there is nothing to copy or nowhere to
            // put it.
            if (intoImage.isEmpty() || sourceBytes.isEmpty()) return intoImage
            val meta = fromImageBytes(sourceBytes)
            // A source with neither a date nor a valid GPS fix leaves the destination untouched.
            if (meta.dateTakenMillis == null && !meta.hasGps) return intoImage

            // The source is first rebuilt so that its Exif APP1 directly follows SOI, for
            // ExifInterface to read.
            val sourceForReader = jpegWithLeadingExifApp1(sourceBytes) ?: sourceBytes
            val destFile = File.createTempFile("capture-copy-dest-", imageFileSuffix(intoImage))
            val sourceFile = File.createTempFile("capture-copy-src-", imageFileSuffix(sourceForReader))
            // Any exception returns intoImage untouched. Unlike the success path, it is not
            // reordered.
            return try {
                destFile.writeBytes(intoImage)
                sourceFile.writeBytes(sourceForReader)
                val src = ExifInterface(sourceFile.absolutePath)
                val dest = ExifInterface(destFile.absolutePath)
                // Each tag is copied as its raw string only when the source has it, so destination
                // tags the source lacks stay as they were.
                copyAttribute(src, dest, ExifInterface.TAG_DATETIME_ORIGINAL)
                copyAttribute(src, dest, ExifInterface.TAG_DATETIME)
                copyAttribute(src, dest, ExifInterface.TAG_DATETIME_DIGITIZED)
                for (tag in GPS_COPY_TAGS) {
                    copyAttribute(src, dest, tag)
                }
                if (meta.hasGps) {
                    // Re-writes the coordinates from the parsed values and adds a version ID and a
                    // map datum. The copied raw tags alone may carry neither.
                    writeGps(dest, meta.latitude!!, meta.longitude!!, meta.dateTakenMillis)
                }
                // Set to 1 on the destination whatever its earlier value was.
                dest.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
                dest.saveAttributes()
                ensureJfifThenExif(destFile.readBytes())
            } catch (_: Exception) {
                intoImage
            } finally {
                destFile.delete()
                sourceFile.delete()
            }
        }

        /**
         * Holds the result of parseLeadingAppSegments: the first JFIF APP0 and the first Exif
         * APP1, each a full segment including marker and length. others holds the remaining
         * leading APPn/COM segments in stream order, and tail holds all bytes from the first
         * non-APP/COM marker onward.
         */
        private data class JpegAppLayout(
            val jfif: ByteArray?,
            val exif: ByteArray?,
            val others: List<ByteArray>,
            val tail: ByteArray,
            val exifBeforeJfif: Boolean,
        )

        /**
         * JFIF APP0 first, then Exif APP1, then the other leading segments.
         */
        internal fun ensureJfifThenExif(bytes: ByteArray): ByteArray {
            /**
             * Anything that is not a JPEG starting with SOI is returned unchanged.
             */
            if (bytes.size < 4 || bytes[0] != JPEG_SOI0 || bytes[1] != JPEG_SOI1) return bytes

            val layout = parseLeadingAppSegments(bytes) ?: return bytes
            /**
             * The built-in JFIF_APP0 segment is used when the image has none.
             */
            val jfif = layout.jfif ?: JFIF_APP0
            val exifInvalidOrder =
                layout.jfif != null && layout.exifBeforeJfif
            /**
             * Already fine when a JFIF segment exists and no Exif segment appeared before it, and
             * the input is then returned as the same array. An image with no JFIF is always
             * rebuilt.
             */
            if (layout.jfif != null && !exifInvalidOrder) return bytes

            /**
             * Rebuilds the file as SOI, JFIF, Exif (if any), the other leading segments, then the
             * tail. Other segments that sat between or before JFIF and Exif end up after both of
             * them.
             */
            return ByteArray(0)
                .plus(byteArrayOf(JPEG_SOI0, JPEG_SOI1))
                .plus(jfif)
                .plus(layout.exif ?: ByteArray(0))
                .plus(layout.others.fold(ByteArray(0)) { acc, segment -> acc + segment })
                .plus(layout.tail)
        }

        /**
         * Leading JPEG APP / COM segment markers in stream order.
         * E.g. `["APP0-JFIF", "APP1-Exif"]`.
         */
        internal fun jpegLeadingAppMarkers(bytes: ByteArray): List<String> {
            // Returns an empty list for anything that is not a JPEG starting with SOI.
            if (bytes.size < 4 || bytes[0] != JPEG_SOI0 || bytes[1] != JPEG_SOI1) return emptyList()
            val markers = mutableListOf<String>()
            var offset = 2
            // Walks segment by segment while each position still begins with 0xFF. It stops at EOI
            // or SOS, because image data follows SOS.
            while (offset + 3 < bytes.size && bytes[offset] == JPEG_MARKER) {
                val marker = bytes[offset + 1].toInt() and 0xFF
                if (marker == 0xD9 || marker == 0xDA) break
                // These markers stand alone with no length field, so only their two marker bytes
                // are skipped and nothing is recorded for them.
                if (marker == 0x01 || marker in 0xD0..0xD7) {
                    offset += 2
                    continue
                }
                // The big-endian length counts its own two bytes but not the two marker bytes. For
                // example, FF E0 00 10 gives segLen 16 and totalLen 18.
                val segLen = ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)
                val totalLen = segLen + 2
                // Stops at an impossible length or a segment that runs past the end of the array.
                if (segLen < 2 || offset + 2 + segLen > bytes.size) break
                when (marker) {
                    // The label names the payload only when the header matches, so an APP0 without
                    // the JFIF header is just "APP0".
                    0xE0 -> markers += if (segmentStartsWith(bytes, offset, segLen, JFIF_HEADER)) {
                        "APP0-JFIF"
                    } else {
                        "APP0"
                    }
                    0xE1 -> markers += if (segmentStartsWith(bytes, offset, segLen, EXIF_HEADER)) {
                        "APP1-Exif"
                    } else {
                        "APP1"
                    }
                    in 0xE2..0xEF -> markers += "APP${marker - 0xE0}"
                    // The walk stops at any marker other than APPn or COM, for example a
                    // quantisation table, so only the leading run is listed.
                    0xFE -> markers += "COM"
                    else -> break
                }
                offset += totalLen
            }
            return markers
        }

        /**
         * A non-positive date is dropped to null. The coordinates are kept exactly as given, and
         * hasGps decides later whether they count.
         */
        fun fromLocalAsset(
            dateTakenMillis: Long?,
            latitude: Double?,
            longitude: Double?,
        ): OriginalCaptureMetadata =
            OriginalCaptureMetadata(
                dateTakenMillis = dateTakenMillis?.takeIf { it > 0L },
                latitude = latitude,
                longitude = longitude,
            )

        /**
         * An empty input gives an object with all fields null.
         */
        fun fromImageBytes(bytes: ByteArray): OriginalCaptureMetadata {
            if (bytes.isEmpty()) return OriginalCaptureMetadata()
            val readerBytes = jpegWithLeadingExifApp1(bytes) ?: bytes
            // The hand parsers run on the original bytes, since findExifApp1Offset scans past
            // leading segments by itself.
            val tiffDate = dateTakenMillisFromExifTiff(bytes)
            val tiffGps = gpsFromExifTiff(bytes)
            // If ExifInterface throws, the chain falls back to an empty object, and the final step
            // still fills in the hand-parsed values.
            return runCatching {
                val exif = ExifInterface(ByteArrayInputStream(readerBytes))
                // The hand-parsed date wins. Otherwise the first positive ExifInterface millis
                // value is used, tried in the order original, file, then GPS.
                val date = tiffDate
                    ?: sequenceOf(
                        exif.dateTimeOriginal,
                        exif.dateTime,
                        exif.gpsDateTime,
                    ).mapNotNull { it }.firstOrNull { it > 0L }
                // The hand-parsed GPS wins. ExifInterface's pair is used only when getLatLong
                // reports success.
                val latLon = tiffGps ?: FloatArray(2).let { latLong ->
                    if (exif.getLatLong(latLong)) latLong[0].toDouble() to latLong[1].toDouble() else null
                }
                // A 0,0 pair from either source is treated as absent.
                OriginalCaptureMetadata(
                    dateTakenMillis = date,
                    latitude = latLon?.takeIf { it.first != 0.0 || it.second != 0.0 }?.first,
                    longitude = latLon?.takeIf { it.first != 0.0 || it.second != 0.0 }?.second,
                )
            }.getOrDefault(OriginalCaptureMetadata())
                .let { file ->
                    OriginalCaptureMetadata(
                        dateTakenMillis = file.dateTakenMillis?.takeIf { it > 0L } ?: tiffDate,
                        latitude = file.latitude ?: tiffGps?.first,
                        longitude = file.longitude ?: tiffGps?.second,
                    )
                }
        }

        /**
         * Returns null when there is no Exif APP1 or no usable date in it.
         */
        internal fun dateTakenMillisFromExifTiff(bytes: ByteArray): Long? {
            val tiff = exifTiffPayload(bytes) ?: return null
            return tiffDateTakenMillis(tiff)
        }

        /**
         * Returns null when there is no Exif APP1 or no valid, non-zero position in it.
         */
        internal fun gpsFromExifTiff(bytes: ByteArray): Pair<Double, Double>? {
            val tiff = exifTiffPayload(bytes) ?: return null
            return tiffGps(tiff)
        }

        /** Raw 4-byte GPSVersionID (e.g. 02.03.00.00), or null if absent. */
        internal fun gpsVersionIdBytes(bytes: ByteArray): ByteArray? {
            // The TIFF header is 8 bytes: a byte-order mark, then a 16-bit magic value, then the
            // 32-bit offset of IFD0 at position 4.
            val tiff = exifTiffPayload(bytes) ?: return null
            if (tiff.size < 8) return null
            val little = tiff[0] == 'I'.code.toByte() && tiff[1] == 'I'.code.toByte()
            val big = tiff[0] == 'M'.code.toByte() && tiff[1] == 'M'.code.toByte()
            if (!little && !big) return null
            val ifd0 = tiffU32(tiff, 4, little)
            val gpsIfd = tiffU32Tag(tiff, ifd0, TIFF_TAG_GPS_IFD, little) ?: return null
            val entry = tiffEntry(tiff, gpsIfd, TIFF_TAG_GPS_VERSION, little) ?: return null
            if (entry.type != TIFF_TYPE_BYTE || entry.count < 4) return null
            // Four or fewer bytes sit inside the entry's own value field. Longer values are found
            // through the offset stored in that field.
            val start = if (entry.count <= 4) entry.valueOffset else tiffU32(tiff, entry.valueOffset, little)
            // tiffU32 can produce a negative Int for large unsigned offsets, hence the check for
            // start < 0.
            if (start < 0 || start + 4 > tiff.size) return null
            return tiff.copyOfRange(start, start + 4)
        }

        /**
         * Finds the SOI-relative offset of the first APP1 segment whose payload starts with
         * "Exif\0\0". It scans only through leading APPn and COM segments and standalone markers.
         * It returns null at SOS or EOI, at any other marker, or at a length that does not fit the
         * array.
         */
        private fun findExifApp1Offset(bytes: ByteArray): Int? {
            if (bytes.size < 8 || bytes[0] != JPEG_SOI0 || bytes[1] != JPEG_SOI1) return null
            var offset = 2
            while (offset + 3 < bytes.size && bytes[offset] == JPEG_MARKER) {
                val marker = bytes[offset + 1].toInt() and 0xFF
                if (marker == 0xD9 || marker == 0xDA) return null
                if (marker == 0x01 || marker in 0xD0..0xD7) {
                    offset += 2
                    continue
                }
                val segLen = ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)
                if (segLen < 2 || offset + 2 + segLen > bytes.size) return null
                if (marker == 0xE1 &&
                    offset + 4 + EXIF_HEADER.size <= bytes.size &&
                    bytes.copyOfRange(offset + 4, offset + 4 + EXIF_HEADER.size).contentEquals(EXIF_HEADER)
                ) {
                    return offset
                }
                if (marker != 0xFE && marker !in 0xE0..0xEF) return null
                offset += 2 + segLen
            }
            return null
        }

        private fun exifTiffPayload(bytes: ByteArray): ByteArray? {
            val app1 = findExifApp1Offset(bytes) ?: return null
            // segLen must be re-read here because findExifApp1Offset returns only the offset.
            val segLen = ((bytes[app1 + 2].toInt() and 0xFF) shl 8) or (bytes[app1 + 3].toInt() and 0xFF)
            // Skips the marker, the length and the Exif header. For example, with app1 = 2 and
            // segLen = 100, the payload covers [12, 104).
            val payloadStart = app1 + 4 + EXIF_HEADER.size
            val payloadEnd = app1 + 2 + segLen
            if (payloadStart >= payloadEnd || payloadEnd > bytes.size) return null
            // The copy starts at the TIFF header, so every TIFF offset resolves directly as an
            // index into this array.
            return bytes.copyOfRange(payloadStart, payloadEnd)
        }

        private fun tiffDateTakenMillis(tiff: ByteArray): Long? {
            if (tiff.size < 8) return null
            val little = tiff[0] == 'I'.code.toByte() && tiff[1] == 'I'.code.toByte()
            val big = tiff[0] == 'M'.code.toByte() && tiff[1] == 'M'.code.toByte()
            if (!little && !big) return null
            val ifd0 = tiffU32(tiff, 4, little)
            // The Exif sub-IFD may be absent. In that case only IFD0's DateTime is tried.
            val exifIfd = tiffU32Tag(tiff, ifd0, TIFF_TAG_EXIF_IFD, little)
            val dto = (exifIfd?.let { tiffAsciiTag(tiff, it, TIFF_TAG_DATETIME_ORIGINAL, little) })
                ?: tiffAsciiTag(tiff, ifd0, TIFF_TAG_DATETIME, little)
                ?: return null
            // Without a zone in the tag, the string is taken as device-local time.
            return parseExifDateTimeLocal(dto)
        }

        private fun tiffGps(tiff: ByteArray): Pair<Double, Double>? {
            if (tiff.size < 8) return null
            val little = tiff[0] == 'I'.code.toByte() && tiff[1] == 'I'.code.toByte()
            val big = tiff[0] == 'M'.code.toByte() && tiff[1] == 'M'.code.toByte()
            if (!little && !big) return null
            val ifd0 = tiffU32(tiff, 4, little)
            val gpsIfd = tiffU32Tag(tiff, ifd0, TIFF_TAG_GPS_IFD, little) ?: return null
            // minLength 1 because a reference tag is a single letter. A missing reference leaves
            // the value positive.
            val latRef = tiffAsciiTag(tiff, gpsIfd, TIFF_TAG_GPS_LAT_REF, little, minLength = 1)?.firstOrNull()
            val lonRef = tiffAsciiTag(tiff, gpsIfd, TIFF_TAG_GPS_LON_REF, little, minLength = 1)?.firstOrNull()
            var lat = tiffDms(tiff, gpsIfd, TIFF_TAG_GPS_LAT, little) ?: return null
            var lon = tiffDms(tiff, gpsIfd, TIFF_TAG_GPS_LON, little) ?: return null
            // For example, 48/1, 30/1 and 36/1 become 48 + 0.5 + 0.01 = 48.51, and a reference of
            // 'S' turns that into -48.51.
            if (latRef == 'S' || latRef == 's') lat = -lat
            if (lonRef == 'W' || lonRef == 'w') lon = -lon
            // Out-of-range results and exactly 0,0 are both rejected, as in hasGps.
            if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
            if (lat == 0.0 && lon == 0.0) return null
            return lat to lon
        }

        private fun tiffDms(
            tiff: ByteArray,
            gpsIfdOffset: Int,
            rationalTag: Int,
            littleEndian: Boolean,
        ): Double? {
            val entry = tiffEntry(tiff, gpsIfdOffset, rationalTag, littleEndian) ?: return null
            // Three RATIONALs take 24 bytes, more than the 4-byte value field can hold, so the
            // field always carries an offset here.
            if (entry.type != TIFF_TYPE_RATIONAL || entry.count < 3) return null
            val valueOffset = tiffU32(tiff, entry.valueOffset, littleEndian)
            fun rational(i: Int): Double {
                val base = valueOffset + i * 8
                // Each RATIONAL is two unsigned 32-bit values. The mask keeps numbers of 2^31 or
                // more from turning negative.
                val num = tiffU32(tiff, base, littleEndian).toLong() and 0xFFFF_FFFFL
                val den = tiffU32(tiff, base + 4, littleEndian).toLong() and 0xFFFF_FFFFL
                // A zero denominator counts as 0 rather than producing infinity or NaN.
                if (den == 0L) return 0.0
                return num.toDouble() / den.toDouble()
            }
            val degrees = rational(0)
            val minutes = rational(1)
            val seconds = rational(2)
            return degrees + minutes / 60.0 + seconds / 3600.0
        }

        /**
         * A fresh formatter is built on every call because SimpleDateFormat keeps mutable state.
         */
        private fun parseExifDateTimeLocal(raw: String): Long? {
            val parser = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            parser.timeZone = TimeZone.getDefault()
            // Failures and results at or before the epoch both give null.
            return runCatching { parser.parse(raw.trim())?.time }.getOrNull()?.takeIf { it > 0L }
        }

        private fun tiffAsciiTag(
            tiff: ByteArray,
            ifdOffset: Int,
            tag: Int,
            littleEndian: Boolean,
            minLength: Int = 19,
        ): String? {
            val entry = tiffEntry(tiff, ifdOffset, tag, littleEndian) ?: return null
            if (entry.type != TIFF_TYPE_ASCII || entry.count <= 0) return null
            // Strings of up to 4 bytes, including the terminating NUL, are stored inline. Longer
            // ones are reached through the offset.
            val start = if (entry.count <= 4) entry.valueOffset else tiffU32(tiff, entry.valueOffset, littleEndian)
            if (start < 0 || start + entry.count > tiff.size) return null
            return String(tiff, start, entry.count, StandardCharsets.US_ASCII)
                .trim { it.code <= 0x20 || it == '\u0000' }
                .takeIf { it.length >= minLength }
        }

        private fun tiffU32Tag(tiff: ByteArray, ifdOffset: Int, tag: Int, littleEndian: Boolean): Int? {
            val entry = tiffEntry(tiff, ifdOffset, tag, littleEndian) ?: return null
            // Only LONG-typed entries are accepted. They are used for IFD pointers, whose value
            // sits inline in the field.
            if (entry.type != TIFF_TYPE_LONG || entry.count < 1) return null
            return tiffU32(tiff, entry.valueOffset, littleEndian)
        }

        /**
         * valueOffset is the position of the entry's 4-byte value field, not the value itself.
         * Callers decide whether to read the value inline or follow it as an offset.
         */
        private data class TiffEntry(val type: Int, val count: Int, val valueOffset: Int)

        /**
         * An IFD is a 16-bit entry count followed by 12-byte entries of tag, type, count and
         * value. The first matching tag is returned by a linear scan.
         */
        private fun tiffEntry(tiff: ByteArray, ifdOffset: Int, tag: Int, littleEndian: Boolean): TiffEntry? {
            if (ifdOffset < 0 || ifdOffset + 2 > tiff.size) return null
            val count = tiffU16(tiff, ifdOffset, littleEndian)
            var pos = ifdOffset + 2
            repeat(count) {
                // A truncated IFD ends the search with null instead of reading past the array.
                if (pos + 12 > tiff.size) return null
                if (tiffU16(tiff, pos, littleEndian) == tag) {
                    return TiffEntry(
                        type = tiffU16(tiff, pos + 2, littleEndian),
                        count = tiffU32(tiff, pos + 4, littleEndian),
                        valueOffset = pos + 8,
                    )
                }
                pos += 12
            }
            return null
        }

        /**
         * Out-of-range reads give 0 rather than throwing, and callers rely on their own checks for
         * that case.
         */
        private fun tiffU16(data: ByteArray, offset: Int, littleEndian: Boolean): Int {
            if (offset < 0 || offset + 2 > data.size) return 0
            return if (littleEndian) {
                (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)
            } else {
                ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
            }
        }

        /**
         * The result is a signed Int, so unsigned values of 2^31 or more come out negative.
         */
        private fun tiffU32(data: ByteArray, offset: Int, littleEndian: Boolean): Int {
            if (offset < 0 || offset + 4 > data.size) return 0
            return if (littleEndian) {
                (data[offset].toInt() and 0xFF) or
                    ((data[offset + 1].toInt() and 0xFF) shl 8) or
                    ((data[offset + 2].toInt() and 0xFF) shl 16) or
                    ((data[offset + 3].toInt() and 0xFF) shl 24)
            } else {
                ((data[offset].toInt() and 0xFF) shl 24) or
                    ((data[offset + 1].toInt() and 0xFF) shl 16) or
                    ((data[offset + 2].toInt() and 0xFF) shl 8) or
                    (data[offset + 3].toInt() and 0xFF)
            }
        }

        /**
         * Drops every segment before the Exif APP1. For example, with an 18-byte JFIF APP0 right
         * after SOI, Exif starts at 20, and the result is SOI followed by bytes from 20 on.
         */
        fun jpegWithLeadingExifApp1(bytes: ByteArray): ByteArray? {
            val exifStart = findExifApp1Offset(bytes) ?: return null
            // Null means either no Exif at all or Exif already right after SOI. Callers then use
            // the original bytes.
            if (exifStart == 2) return null
            return byteArrayOf(JPEG_SOI0, JPEG_SOI1) + bytes.copyOfRange(exifStart, bytes.size)
        }

        private fun parseLeadingAppSegments(bytes: ByteArray): JpegAppLayout? {
            if (bytes.size < 4 || bytes[0] != JPEG_SOI0 || bytes[1] != JPEG_SOI1) return null
            var offset = 2
            var jfif: ByteArray? = null
            var exif: ByteArray? = null
            val others = mutableListOf<ByteArray>()
            var exifBeforeJfif = false
            // Leading APPn / COM segments are collected; everything from the first other marker on is the tail.
            while (offset + 3 < bytes.size && bytes[offset] == JPEG_MARKER) {
                val marker = bytes[offset + 1].toInt() and 0xFF
                if (marker == 0xD9 || marker == 0xDA) break
                if (marker == 0x01 || marker in 0xD0..0xD7) {
                    offset += 2
                    continue
                }
                val segLen = ((bytes[offset + 2].toInt() and 0xFF) shl 8) or (bytes[offset + 3].toInt() and 0xFF)
                val totalLen = segLen + 2
                // A malformed length ends the walk, and everything from that point becomes the
                // tail.
                if (segLen < 2 || offset + totalLen > bytes.size) break
                if (marker !in 0xE0..0xEF && marker != 0xFE) break
                val segment = bytes.copyOfRange(offset, offset + totalLen)
                when {
                    // Only the first matching JFIF and the first matching Exif are singled out.
                    // Duplicates and non-matching APP0/APP1 segments go to others in stream order.
                    marker == 0xE0 && jfif == null && segmentStartsWith(bytes, offset, segLen, JFIF_HEADER) ->
                        jfif = segment
                    marker == 0xE1 && exif == null && segmentStartsWith(bytes, offset, segLen, EXIF_HEADER) -> {
                        // This flag is set only when no JFIF has been seen before the Exif, which
                        // is the case ensureJfifThenExif must reorder.
                        if (jfif == null) exifBeforeJfif = true
                        exif = segment
                    }
                    else -> others += segment
                }
                offset += totalLen
            }
            return JpegAppLayout(jfif, exif, others, bytes.copyOfRange(offset, bytes.size), exifBeforeJfif)
        }

        private fun segmentStartsWith(
            bytes: ByteArray,
            segmentOffset: Int,
            segmentLength: Int,
            header: ByteArray,
        ): Boolean {
            // The payload starts after the two marker bytes and the two length bytes. segLen
            // includes the length bytes, so it must be at least the header size plus 2.
            val payloadStart = segmentOffset + 4
            if (segmentLength < header.size + 2 || payloadStart + header.size > bytes.size) return false
            return header.indices.all { i -> bytes[payloadStart + i] == header[i] }
        }

        /**
         * Formats in the device's default zone, matching parseExifDateTimeLocal, so writing a date
         * and reading it back gives the same millis to the second.
         */
        fun exifDateTime(millis: Long): String {
            val formatter = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
            formatter.timeZone = TimeZone.getDefault()
            return formatter.format(Date(millis))
        }

        private fun imageFileSuffix(bytes: ByteArray): String {
            // Reads the four bytes at offsets 8 to 11, where an ISO base media file's ftyp box
            // holds its major brand. Inputs shorter than 12 bytes get ".jpg".
            if (bytes.size >= HEIC_BRAND_END) {
                val brand = String(bytes.copyOfRange(HEIC_BRAND_START, HEIC_BRAND_END), StandardCharsets.US_ASCII)
                if (brand.equals("heic", ignoreCase = true) ||
                    brand.equals("heif", ignoreCase = true) ||
                    brand.equals("mif1", ignoreCase = true)
                ) {
                    return ".heic"
                }
            }
            return ".jpg"
        }

        private val JFIF_HEADER = byteArrayOf(
            0x4A.toByte(),
            0x46.toByte(),
            0x49.toByte(),
            0x46.toByte(),
            0x00.toByte(),
        )

        private val JFIF_APP0 = byteArrayOf(
            0xFF.toByte(), 0xE0.toByte(),
            0x00.toByte(), 0x10.toByte(),
            0x4A.toByte(), 0x46.toByte(), 0x49.toByte(), 0x46.toByte(), 0x00.toByte(),
            0x01.toByte(), 0x01.toByte(),
            0x00.toByte(),
            0x00.toByte(), 0x01.toByte(), 0x00.toByte(), 0x01.toByte(),
            0x00.toByte(), 0x00.toByte(),
        )

        private val EXIF_HEADER = byteArrayOf(
            'E'.code.toByte(),
            'x'.code.toByte(),
            'i'.code.toByte(),
            'f'.code.toByte(),
            0x00.toByte(),
            0x00.toByte(),
        )

        /**
         * JPEG files start with these two bytes, SOI.
         */
        private const val JPEG_SOI0: Byte = 0xFF.toByte()
        private const val JPEG_SOI1: Byte = 0xD8.toByte()
        private const val JPEG_MARKER: Byte = 0xFF.toByte()

        private const val HEIC_BRAND_START = 8
        private const val HEIC_BRAND_END = 12

        private const val GPS_MAP_DATUM = "WGS-84"

        // GPSVersionID 2.3.0.0 as raw bytes.
        private val GPS_VERSION_ID = String(byteArrayOf(2, 3, 0, 0), StandardCharsets.ISO_8859_1)

        /**
         * Every GPS tag copied verbatim by copyingCaptureFrom. The version ID is not in this list,
         * because writeGps sets it.
         */
        private val GPS_COPY_TAGS = arrayOf(
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_GPS_SPEED,
            ExifInterface.TAG_GPS_SPEED_REF,
            ExifInterface.TAG_GPS_MAP_DATUM,
        )

        /**
         * Standard TIFF field type codes.
         */
        private const val TIFF_TYPE_ASCII = 2
        private const val TIFF_TYPE_BYTE = 1
        private const val TIFF_TYPE_LONG = 4
        private const val TIFF_TYPE_RATIONAL = 5
        private const val TIFF_TAG_GPS_IFD = 34853
        private const val TIFF_TAG_GPS_VERSION = 0
        private const val TIFF_TAG_GPS_LAT_REF = 1
        private const val TIFF_TAG_GPS_LAT = 2
        private const val TIFF_TAG_GPS_LON_REF = 3
        private const val TIFF_TAG_GPS_LON = 4
        private const val TIFF_TAG_DATETIME = 306
        private const val TIFF_TAG_EXIF_IFD = 34665
        private const val TIFF_TAG_DATETIME_ORIGINAL = 36867

        internal fun writeGps(
            exif: ExifInterface,
            latitude: Double,
            longitude: Double,
            dateTakenMillis: Long? = null,
        ) {
            // The version ID is always overwritten. The map datum is set only when the tag is
            // blank.
            exif.setAttribute(ExifInterface.TAG_GPS_VERSION_ID, GPS_VERSION_ID)
            exif.setLatLong(latitude, longitude)
            if (exif.getAttribute(ExifInterface.TAG_GPS_MAP_DATUM).isNullOrBlank()) {
                exif.setAttribute(ExifInterface.TAG_GPS_MAP_DATUM, GPS_MAP_DATUM)
            }
            // The GPS date and time are added only for a positive date and only when no GPS date
            // stamp is already present.
            val millis = dateTakenMillis?.takeIf { it > 0L } ?: return
            if (!exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP).isNullOrBlank()) return
            val date = Date(millis)
            exif.setAttribute(
                ExifInterface.TAG_GPS_DATESTAMP,
                SimpleDateFormat("yyyy:MM:dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date),
            )
            exif.setAttribute(
                ExifInterface.TAG_GPS_TIMESTAMP,
                SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date),
            )
        }

        private fun copyAttribute(source: ExifInterface, dest: ExifInterface, tag: String) {
            // A tag missing from the source leaves the destination's value in place.
            val value = source.getAttribute(tag) ?: return
            dest.setAttribute(tag, value)
        }
    }
}
