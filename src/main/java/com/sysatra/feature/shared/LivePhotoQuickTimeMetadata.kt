/*
 * Rewrites an in-memory MP4 so it carries a content-identifier metadata entry, a QuickTime major
 * brand and an extra timed-metadata track with one still-image-time sample, and offers small
 * readers for the brand, the identifier and the display rotation. stampContentIdentifier parses
 * the top-level boxes and rebuilds ftyp. It then passes moov through prepareMoov, measures the new
 * track and places its sample at the end of the last mdat. Next it shifts the existing chunk
 * offsets by how much the boxes before mdat grew, appends the track and streams every top-level
 * box back out. All box work runs on byte arrays: parseBoxes yields Box ranges and wrapBox
 * rebuilds containers with 8-byte headers. An edit that changes a child's size therefore means
 * rewrapping every parent up to moov, while same-size edits such as offset shifts, hdlr patches
 * and matrix copies are written into a copy in place.
 */
package com.sysatra.feature.shared

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Stamps a Live Photo content identifier and an Apple still-image-time (MEBX) track onto MP4 files.
 */
object LivePhotoQuickTimeMetadata {

    /**
     * Key written into the moov meta keys box; its raw bytes appearing anywhere in a file make
     * hasContentIdentifier true.
     */
    const val CONTENT_IDENTIFIER_KEY = "com.apple.quicktime.content.identifier"
    /**
     * Used both as the second key of the moov meta box and as local key 1 of the mebx track.
     */
    const val STILL_IMAGE_TIME_KEY = "com.apple.quicktime.still-image-time"
    /**
     * Local key 2 of the mebx track, paired with the 72-byte matrix item of the sample.
     */
    const val STILL_IMAGE_TRANSFORM_KEY =
        "com.apple.quicktime.live-photo-still-image-transform"
    /**
     * Local key 3 of the mebx track, paired with the width/height float item of the sample.
     */
    const val STILL_IMAGE_TRANSFORM_DIMS_KEY =
        "com.apple.quicktime.live-photo-still-image-transform-reference-dimensions"

    /** QuickTime major brand. */
    const val QT_BRAND = "qt  "
    const val MIME_QUICKTIME = "video/quicktime"

    /** Size in bytes of the still-image-time MEBX sample. */
    const val STILL_IMAGE_TIME_SAMPLE_SIZE = 105

    /**
     * Returns the rewritten file, or the input array itself when it already has the identifier
     * key, the QuickTime brand and a still-image-time track. Returns null when the input is under
     * 16 bytes, the trimmed identifier is blank, there is no top-level moov, or prepareMoov
     * returns null. If the identifier key already occurs in moov, the given identifier is not
     * written. With stripAudio, tracks detected as audio leave moov, but their sample bytes stay
     * in mdat.
     */
    fun stampContentIdentifier(
        mp4: ByteArray,
        identifier: String,
        stripAudio: Boolean = true,
    ): ByteArray? {
        val id = identifier.trim()
        if (mp4.size < 16 || id.isEmpty()) return null
        // Already-stamped input is returned as the same array rather than a copy.
        if (hasContentIdentifier(mp4) && hasQuickTimeBrand(mp4) && hasStillImageTimeTrack(mp4)) {
            return mp4
        }

        // Only boxes that parseBoxes accepts are written back out; parsing stops at the first box
        // smaller than its header or running past the end, so bytes from there on are not copied.
        val top = parseBoxes(mp4, 0, mp4.size)
        val ftyp = top.firstOrNull { it.type == "ftyp" }
        val moov = top.firstOrNull { it.type == "moov" } ?: return null
        // The last mdat receives the new sample; any other mdat is copied unchanged.
        val mdat = top.lastOrNull { it.type == "mdat" }

        val ftypOriginal = ftyp?.let { mp4.copyOfRange(it.start, it.end) }
        // The rewritten ftyp is always 20 bytes, whatever the original held, so ftypDelta is
        // negative for larger originals: a 32-byte ftyp gives 20 - 32 = -12.
        val ftypBox = ftypOriginal
            ?.let(::rewriteMajorBrandToQuickTime)
        val ftypSize = ftypBox?.size ?: 0
        val ftypDelta = (ftypSize - (ftypOriginal?.size ?: 0))

        // co64 narrowing, audio stripping and the new meta box can each change moov's length, so
        // the original size is kept to measure the growth.
        val moovOriginal = mp4.copyOfRange(moov.start, moov.end)
        val moovPrepared = prepareMoov(moovOriginal, id, stripAudio) ?: return null

        // Geometry and track IDs are read after preparation, so a stripped audio track no longer
        // counts towards the next track ID.
        val videoInfo = parseVideoTrackInfo(moovPrepared)

        // A 105-byte sample is built only when there is an mdat to hold it, a video track to
        // reference and no still-image-time track already in moov; otherwise the empty array turns
        // off every later step that adds the track.
        val sampleBytes = if (mdat != null && videoInfo != null && !hasStillImageTimeTrack(moovPrepared)) {
            stillImageTimeSample(videoInfo.width, videoInfo.height)
        } else {
            ByteArray(0)
        }

        // This trak is built only to learn its size. Its stco entry is always 4 bytes, so the
        // length does not depend on the offset, and the real trak built later has the same size.
        val addedTrakBytes = if (sampleBytes.isNotEmpty() && videoInfo != null) {
            buildStillImageTimeTrak(videoInfo, sampleOffset = 0)
        } else {
            ByteArray(0)
        }

        val moovWithTrackSize = moovPrepared.size + addedTrakBytes.size
        // Example: new ftyp of 20 bytes, then moov plus track of 5000 bytes, then an original mdat
        // of 100000 bytes gives 20 + 5000 + 100000 = 105020. That is the byte just past the old
        // mdat content, where writeMdat appends the sample.
        val sampleOffset = if (sampleBytes.isNotEmpty() && mdat != null) {
            stillImageSampleOffset(top, ftypSize, moovWithTrackSize, mdat)
        } else {
            0
        }

        var moovFinal = moovPrepared
        var mdatDelta = 0
        // Existing chunk offsets point into mdat, so they move only by the growth of boxes placed
        // before it. Example: ftyp shrinks by 12 and moov grows by 500, both before mdat, giving
        // mdatDelta 488, so an offset of 1000 becomes 1488.
        if (mdat != null) {
            if (ftyp != null && ftyp.end <= mdat.start) mdatDelta += ftypBox!!.size - ftypOriginal!!.size
            if (moov.end <= mdat.start) mdatDelta += moovWithTrackSize - moovOriginal.size
        }
        // The shift must run before the new trak is appended, because that trak's stco already
        // holds the final absolute offset and would otherwise move twice.
        if (mdatDelta != 0) {
            moovFinal = shiftChunkOffsets(moovFinal, mdatDelta)
        }

        if (addedTrakBytes.isNotEmpty() && videoInfo != null) {
            val trak = buildStillImageTimeTrak(videoInfo, sampleOffset)
            moovFinal = appendTrak(moovFinal, trak)
        }

        // Capacity is only a sizing hint; it adds the growth of moov, ftyp and mdat plus a small
        // slack.
        val patched = ByteArrayOutputStream(
            mp4.size + (moovFinal.size - moovOriginal.size) + ftypDelta + sampleBytes.size + 32,
        )
        // Boxes are re-emitted in their parsed order, matching the layout stillImageSampleOffset
        // assumed when placing the sample.
        for (box in top) {
            when (box.type) {
                "ftyp" -> {
                    // Every ftyp in the top-level list is replaced by the same rewritten box,
                    // matching the ftypSize used for each ftyp in stillImageSampleOffset.
                    val ft = ftypBox
                    if (ft != null) patched.write(ft) else patched.write(mp4, box.start, box.end - box.start)
                }
                "moov" -> patched.write(moovFinal)
                "mdat" -> writeMdat(patched, mp4, box, if (box == mdat) sampleBytes else ByteArray(0))
                else -> patched.write(mp4, box.start, box.end - box.start)
            }
        }
        return patched.toByteArray()
    }

    /**
     * Reads the four-character major brand from the first top-level ftyp; null when there is no
     * ftyp or its payload is shorter than four bytes.
     */
    fun majorBrand(bytes: ByteArray): String? {
        val top = parseBoxes(bytes, start = 0, end = bytes.size)
        val ftyp = top.firstOrNull { it.type == "ftyp" } ?: return null
        if (ftyp.payloadStart + 4 > ftyp.end) return null
        return readType(bytes, ftyp.payloadStart)
    }

    fun hasQuickTimeBrand(bytes: ByteArray): Boolean = majorBrand(bytes) == QT_BRAND

    /**
     * Plain byte search over the whole array rather than a parsed lookup, so the key string found
     * in any box counts.
     */
    fun hasContentIdentifier(bytes: ByteArray): Boolean =
        bytes.indexOf(CONTENT_IDENTIFIER_KEY.toByteArray(Charsets.US_ASCII)) >= 0

    /** Display rotation from the video track `tkhd` matrix (0, 90, 180, 270). */
    fun videoDisplayRotationDegrees(mp4: ByteArray): Int {
        // Returns 0 when there is no moov, no track with a non-zero size, or a matrix that
        // readTkhdRotationDegrees does not recognise.
        val moov = parseBoxes(mp4, 0, mp4.size).firstOrNull { it.type == "moov" } ?: return 0
        val videoTkhd = firstVideoTkhd(mp4, moov) ?: return 0
        return readTkhdRotationDegrees(mp4, videoTkhd)
    }

    /**
     * Copies the video track's `tkhd` display matrix from [from] into [to]; returns [to] unchanged
     * when either file lacks one or both matrices already match.
     */
    fun copyVideoDisplayMatrix(from: ByteArray, to: ByteArray): ByteArray {
        val fromMoov = parseBoxes(from, 0, from.size).firstOrNull { it.type == "moov" } ?: return to
        val fromTkhd = firstVideoTkhd(from, fromMoov) ?: return to
        val fromMatrix = tkhdMatrixOffset(from, fromTkhd) ?: return to
        val toMoov = parseBoxes(to, 0, to.size).firstOrNull { it.type == "moov" } ?: return to
        val toTkhd = firstVideoTkhd(to, toMoov) ?: return to
        val toMatrix = tkhdMatrixOffset(to, toTkhd) ?: return to
        val matrixLen = 9 * 4 // 3x3 matrix of 32-bit values
        // Only the 36 matrix bytes are compared and copied; tkhd versions, sizes and the rest of
        // both files stay as they are, and [to] itself is never written.
        val same = from.copyOfRange(fromMatrix, fromMatrix + matrixLen)
            .contentEquals(to.copyOfRange(toMatrix, toMatrix + matrixLen))
        if (same) return to
        val out = to.copyOf()
        from.copyInto(
            destination = out,
            destinationOffset = toMatrix,
            startIndex = fromMatrix,
            endIndex = fromMatrix + matrixLen,
        )
        return out
    }

    /**
     * Byte-level check: each occurrence of 'mebx' is tested for the still-image-time key within
     * the next 512 bytes, which covers the keys box that buildMebxStsd puts right after the sample
     * entry header. The key alone in the moov meta keys box does not count without a 'mebx'
     * shortly before it.
     */
    fun hasStillImageTimeTrack(bytes: ByteArray): Boolean {
        val key = STILL_IMAGE_TIME_KEY.toByteArray(Charsets.US_ASCII)
        var start = 0
        while (true) {
            val idx = bytes.indexOfFrom(MEBX, start)
            if (idx < 0) return false
            val window = bytes.copyOfRange(idx, minOf(bytes.size, idx + 512))
            if (window.indexOf(key) >= 0) return true
            // Advancing four bytes past the match keeps the same 'mebx' from being found again.
            start = idx + 4
        }
    }

    /**
     * Runs co64 narrowing, then optional audio removal, then meta insertion when moov lacks the
     * identifier key, then hdlr patching over the final tree; returns null only when appendMeta
     * does.
     */
    private fun prepareMoov(
        moovBox: ByteArray,
        identifier: String,
        stripAudio: Boolean,
    ): ByteArray? {
        var moov = moovBox
        moov = convertCo64ToStco(moov)
        if (stripAudio) moov = stripNonVideoTraks(moov)
        if (!hasContentIdentifier(moov)) {
            moov = appendMeta(moov, identifier) ?: return null
        }
        return patchHdlrComponentTypes(moov)
    }

    /**
     * Drops each direct trak child that isAudioTrak flags and keeps all other children in order.
     * moov is rebuilt with an 8-byte header only when something was removed; otherwise the same
     * array is returned.
     */
    private fun stripNonVideoTraks(moovBox: ByteArray): ByteArray {
        val children = parseBoxes(moovBox, 8, moovBox.size)
        val out = ByteArrayOutputStream(moovBox.size)
        var changed = false
        for (child in children) {
            if (child.type == "trak" && isAudioTrak(moovBox, child)) {
                changed = true
                continue
            }
            out.write(moovBox, child.start, child.end - child.start)
        }
        return if (changed) wrapBox("moov", out.toByteArray()) else moovBox
    }

    /**
     * A track counts as audio if an smhd sits anywhere under trak, mdia, minf or stbl, or if its
     * stsd lists an audio sample entry; stsd.payloadStart + 8 skips version, flags and the entry
     * count.
     */
    private fun isAudioTrak(data: ByteArray, trak: Box): Boolean {
        if (findBox(data, trak.payloadStart, trak.end, "smhd") != null) return true
        val stsd = findBox(data, trak.payloadStart, trak.end, "stsd") ?: return false
        val entries = parseBoxes(data, stsd.payloadStart + 8, stsd.end)
        return entries.any { it.type in AUDIO_SAMPLE_ENTRIES }
    }

    /**
     * width and height are the coded size after the 90/270 swap, movieDuration is in mvhd
     * timescale units and at least 1, and nextTrackId is the ID the added metadata track takes.
     */
    private data class VideoTrackInfo(
        val trackId: Int,
        val width: Int,
        val height: Int,
        val movieDuration: Int,
        val nextTrackId: Int,
    )

    /**
     * Picks the first trak whose sample entry or tkhd gives a positive width and height.
     * nextTrackId is the largest of mvhd's next_track_ID and one past any track ID seen up to that
     * trak. Examples: mvhd next 3 with video track 1 gives 3; no mvhd with track 1 gives 2.
     * Returns null when no track qualifies.
     */
    private fun parseVideoTrackInfo(moov: ByteArray): VideoTrackInfo? {
        val top = parseBoxes(moov, 8, moov.size)
        val mvhd = top.firstOrNull { it.type == "mvhd" }
        val movieDuration = mvhd?.let { readMvhdDuration(moov, it).coerceAtLeast(1) } ?: 1
        var nextTrackId = mvhd?.let { readMvhdNextTrackId(moov, it) } ?: 0
        var maxTrackId = 0
        for (trak in top.filter { it.type == "trak" }) {
            val tkhd = parseBoxes(moov, trak.payloadStart, trak.end).firstOrNull { it.type == "tkhd" } ?: continue
            val trackId = readTkhdTrackId(moov, tkhd)
            maxTrackId = maxOf(maxTrackId, trackId)
            val display = readTkhdDisplaySize(moov, tkhd)
            val sample = readVisualSampleSize(moov, trak)
            // Each dimension falls back to tkhd separately, so width may come from the sample
            // entry while height comes from tkhd.
            val width = sample.first.takeIf { it > 0 } ?: display.first
            val height = sample.second.takeIf { it > 0 } ?: display.second
            if (width <= 0 || height <= 0) continue
            val rotation = readTkhdRotationDegrees(moov, tkhd)
            val displayOrientation = rotation == 90 || rotation == 270
            // Width and height are swapped for 90/270 degree rotation.
            val codedW = if (displayOrientation) height else width
            val codedH = if (displayOrientation) width else height
            nextTrackId = maxOf(nextTrackId, maxTrackId + 1, trackId + 1)
            return VideoTrackInfo(trackId, codedW, codedH, movieDuration, nextTrackId)
        }
        return null
    }

    /** MEBX sample holding the still-image-time, transform and reference-dimensions items. */
    private fun stillImageTimeSample(width: Int, height: Int): ByteArray {
        // Item indexes 1, 2 and 3 match the local key IDs that buildMebxStsd writes in the same
        // order. Sizes are 8 + 1 = 9, 8 + 72 = 80 and 8 + 8 = 16 bytes, totalling 105, exactly
        // STILL_IMAGE_TIME_SAMPLE_SIZE. Changing any value's length breaks that constant and the
        // stsz entry.
        val item1 = localMetadataItem(index = 1, value = ByteArray(1) { 0xFF.toByte() })
        // Nine big-endian doubles; only the ones at byte offsets 0, 24 and 48 (the 1st, 4th and
        // 7th) are set to 1.0, and the rest stay 0.0.
        val matrix = ByteArray(72)
        writeF64(matrix, 0, 1.0)
        writeF64(matrix, 24, 1.0)
        writeF64(matrix, 48, 1.0)
        val item2 = localMetadataItem(index = 2, value = matrix)
        val dims = ByteArray(8)
        // Stored as 32-bit big-endian floats, using the coded size from parseVideoTrackInfo.
        writeF32(dims, 0, width.toFloat())
        writeF32(dims, 4, height.toFloat())
        val item3 = localMetadataItem(index = 3, value = dims)
        val out = ByteArray(STILL_IMAGE_TIME_SAMPLE_SIZE)
        item1.copyInto(out, 0)
        item2.copyInto(out, item1.size)
        item3.copyInto(out, item1.size + item2.size)
        return out
    }

    /**
     * Item layout: a 4-byte total size, a 4-byte key index, then the raw value with no padding.
     */
    private fun localMetadataItem(index: Int, value: ByteArray): ByteArray {
        val size = 8 + value.size
        val item = ByteArray(size)
        writeU32(item, 0, size)
        writeU32(item, 4, index)
        value.copyInto(item, 8)
        return item
    }

    /** Apple Live Photo still-image-time metadata trak (MEBX). */
    private fun buildStillImageTimeTrak(video: VideoTrackInfo, sampleOffset: Int): ByteArray {
        // The edit list holds an empty edit (media time -1) lasting duration - 1, then one unit of
        // media from time 0, both at rate 1.0, so the single sample sits at the last tick of the
        // movie timeline. Example: duration 3000 gives an empty edit of 2999 followed by a 1-unit
        // edit.
        val duration = video.movieDuration.coerceAtLeast(1)
        val editDuration = (duration - 1).coerceAtLeast(0)
        // appendTrak later raises mvhd's stored next_track_ID by one to follow this new ID.
        val tkhd = buildMetadataTkhd(video.nextTrackId, duration)
        val edts = wrapBox(
            "edts",
            buildElst(longArrayOf(editDuration.toLong(), 1L), intArrayOf(-1, 0)),
        )
        // The cdsc reference ties this metadata track to the video track it describes.
        val tref = wrapBox("tref", wrapBox("cdsc", intBytes(video.trackId)))
        // Media timescale is 600 with duration 1 and one sample: stts has one sample of delta 1,
        // stsc one sample per chunk with description 1, stsz one explicit 105-byte entry, and stco
        // one chunk at sampleOffset.
        val mdia = wrapBox(
            "mdia",
            buildMetadataMdhd() +
                buildMetadataHdlr() +
                wrapBox(
                    "minf",
                    buildGmhd() +
                        buildDataHdlr() +
                        buildDinf() +
                        wrapBox(
                            "stbl",
                            buildMebxStsd() +
                                buildStts() +
                                buildStsc() +
                                buildStsz(STILL_IMAGE_TIME_SAMPLE_SIZE) +
                                buildStco(sampleOffset),
                        ),
                ),
        )
        return wrapBox("trak", tkhd + edts + tref + mdia)
    }

    /**
     * Rebuilds moov with the trak after all existing children; mvhd is copied and its
     * next_track_ID raised by one.
     */
    private fun appendTrak(moovBox: ByteArray, trak: ByteArray): ByteArray {
        val children = parseBoxes(moovBox, 8, moovBox.size)
        val out = ByteArrayOutputStream(moovBox.size + trak.size)
        for (child in children) {
            if (child.type == "mvhd") {
                val mvhd = moovBox.copyOfRange(child.start, child.end)
                bumpNextTrackId(mvhd)
                out.write(mvhd)
            } else {
                out.write(moovBox, child.start, child.end - child.start)
            }
        }
        out.write(trak)
        return wrapBox("moov", out.toByteArray())
    }

    /**
     * Appends the sample after the original mdat payload and rewrites only the size, keeping the
     * header form. An 8-byte header gets a new 32-bit size; a 16-byte header keeps size 1 and gets
     * a new 64-bit size. An mdat parsed with size 0 has an 8-byte header, so it receives an
     * explicit size here.
     */
    private fun writeMdat(out: ByteArrayOutputStream, src: ByteArray, box: Box, sample: ByteArray) {
        if (sample.isEmpty()) {
            out.write(src, box.start, box.end - box.start)
            return
        }
        val headerSize = box.payloadStart - box.start
        val originalSize = box.end - box.start
        val newTotal = originalSize + sample.size
        when (headerSize) {
            8 -> {
                out.write(intBytes(newTotal))
                // The original type bytes are copied rather than rewritten.
                out.write(src, box.start + 4, 4)
                out.write(src, box.payloadStart, box.end - box.payloadStart)
                out.write(sample)
            }
            16 -> {
                val header = ByteArray(16)
                writeU32(header, 0, 1)
                src.copyInto(header, 4, box.start + 4, box.start + 8)
                writeU64(header, 8, newTotal.toLong())
                out.write(header)
                out.write(src, box.payloadStart, box.end - box.payloadStart)
                out.write(sample)
            }
            else -> out.write(src, box.start, box.end - box.start)
        }
    }

    /**
     * Walks top-level boxes in output order, substituting the new ftyp and moov sizes, and returns
     * the output position just past the original mdat bytes; returns 0 if mdat is not in the list.
     */
    private fun stillImageSampleOffset(
        top: List<Box>,
        ftypSize: Int,
        newMoovSize: Int,
        mdat: Box,
    ): Int {
        var offset = 0
        for (box in top) {
            if (box == mdat) return offset + (box.end - box.start)
            offset += when (box.type) {
                "ftyp" -> ftypSize
                "moov" -> newMoovSize
                else -> box.end - box.start
            }
        }
        return 0
    }

    /**
     * Version 0 payload: byte 3 holds the flags, offset 12 the track ID, 20 the duration in movie
     * units, and 40, 56 and 72 the a, d and w matrix entries. Here a and d are 1.0 in 16.16 and w
     * is 1.0 in 2.30, giving an identity matrix. Width and height stay zero, and mebx is not a
     * visual sample entry, so firstVideoTkhd and parseVideoTrackInfo never take this track for
     * video.
     */
    private fun buildMetadataTkhd(trackId: Int, duration: Int): ByteArray {
        val payload = ByteArray(84)
        payload[3] = 0x0F
        writeU32(payload, 12, trackId)
        writeU32(payload, 20, duration)
        writeU32(payload, 40, 0x0001_0000)
        writeU32(payload, 56, 0x0001_0000)
        writeU32(payload, 72, 0x4000_0000)
        return wrapBox("tkhd", payload)
    }

    /**
     * Version 0 elst: an entry count, then for each entry a 32-bit duration, a signed media time
     * and a 16.16 rate of 1.0; durations are truncated to Int.
     */
    private fun buildElst(durations: LongArray, mediaTimes: IntArray): ByteArray {
        val out = ByteArrayOutputStream(8 + 12 * durations.size)
        out.write(fullBoxHeader())
        out.write(intBytes(durations.size))
        for (i in durations.indices) {
            out.write(intBytes(durations[i].toInt()))
            out.write(intBytes(mediaTimes[i]))
            out.write(intBytes(0x0001_0000))
        }
        return wrapBox("elst", out.toByteArray())
    }

    /**
     * Version 0 payload: offset 12 holds the timescale 600, offset 16 the duration 1, bytes 20 and
     * 21 the language field as given, and the last two bytes stay zero.
     */
    private fun buildMetadataMdhd(): ByteArray {
        val payload = ByteArray(24)
        writeU32(payload, 12, 600)
        writeU32(payload, 16, 1)
        payload[20] = 0x55.toByte()
        payload[21] = 0xC4.toByte()
        return wrapBox("mdhd", payload)
    }

    /**
     * Handler fields in order: component type mhlr, subtype meta, manufacturer appl, flags 1, mask
     * 0, then a Pascal-string name.
     */
    private fun buildMetadataHdlr(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(fullBoxHeader())
        out.write("mhlr".toByteArray(Charsets.US_ASCII))
        out.write("meta".toByteArray(Charsets.US_ASCII))
        out.write("appl".toByteArray(Charsets.US_ASCII))
        out.write(intBytes(1))
        out.write(intBytes(0))
        out.write(pascalName("Core Media Metadata"))
        return wrapBox("hdlr", out.toByteArray())
    }

    /**
     * Same layout as buildMetadataHdlr, with component type dhlr, subtype alis and flags 0.
     */
    private fun buildDataHdlr(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(fullBoxHeader())
        out.write("dhlr".toByteArray(Charsets.US_ASCII))
        out.write("alis".toByteArray(Charsets.US_ASCII))
        out.write("appl".toByteArray(Charsets.US_ASCII))
        out.write(intBytes(0))
        out.write(intBytes(0))
        out.write(pascalName("Core Media Data Handler"))
        return wrapBox("hdlr", out.toByteArray())
    }

    /**
     * gmin payload: version and flags in bytes 0–3, a 16-bit graphics mode at 4–5, three 16-bit
     * opcolor values at 6–11, then balance and reserved bytes left zero.
     */
    private fun buildGmhd(): ByteArray {
        val gmin = ByteArray(16)
        gmin[4] = 0x00
        gmin[5] = 0x40
        gmin[6] = 0x80.toByte()
        gmin[7] = 0x00
        gmin[8] = 0x80.toByte()
        gmin[9] = 0x00
        gmin[10] = 0x80.toByte()
        gmin[11] = 0x00
        return wrapBox("gmhd", wrapBox("gmin", gmin))
    }

    /**
     * Holds one 'alis' data reference whose flags field is 1, which in the data-reference format
     * means the media is in the same file, so no alias data follows.
     */
    private fun buildDinf(): ByteArray {
        val urlPayload = ByteArray(4)
        urlPayload[3] = 0x01
        val dref = ByteArrayOutputStream().apply {
            write(fullBoxHeader())
            write(intBytes(1))
            write(wrapBox("alis", urlPayload))
        }.toByteArray()
        return wrapBox("dinf", wrapBox("dref", dref))
    }

    /**
     * The mebx sample entry is 6 reserved bytes, data reference index 1, then a keys box without
     * version/flags whose children are typed by local key ID 1 to 3. stillImageTimeSample refers
     * to those IDs, so the two lists must stay in step.
     */
    private fun buildMebxStsd(): ByteArray {
        val keys = wrapBox(
            "keys",
            mebxKeyEntry(1, STILL_IMAGE_TIME_KEY, dtyp = 65) +
                mebxKeyEntry(2, STILL_IMAGE_TRANSFORM_KEY, dtyp = 83) +
                mebxKeyEntry(3, STILL_IMAGE_TRANSFORM_DIMS_KEY, dtyp = 71),
        )
        val entry = ByteArrayOutputStream().apply {
            write(ByteArray(6))
            write(byteArrayOf(0, 1))
            write(keys)
        }.toByteArray()
        val stsdPayload = ByteArrayOutputStream().apply {
            write(fullBoxHeader())
            write(intBytes(1))
            write(wrapBox("mebx", entry))
        }.toByteArray()
        return wrapBox("stsd", stsdPayload)
    }

    /**
     * Each key box holds keyd (namespace mdta followed by the key string) and dtyp (4 zero bytes,
     * then the data type code passed in).
     */
    private fun mebxKeyEntry(index: Int, key: String, dtyp: Int): ByteArray {
        val keyBytes = key.toByteArray(Charsets.US_ASCII)
        val keyd = ByteArray(4 + keyBytes.size).also {
            "mdta".toByteArray(Charsets.US_ASCII).copyInto(it, 0)
            keyBytes.copyInto(it, 4)
        }
        val dtypPayload = ByteArray(8).also { writeU32(it, 4, dtyp) }
        val inner = wrapBox("keyd", keyd) + wrapBox("dtyp", dtypPayload)
        return wrapBoxIndex(index, inner)
    }

    /**
     * One run: sample count 1 with sample delta 1.
     */
    private fun buildStts(): ByteArray {
        val payload = ByteArrayOutputStream().apply {
            write(fullBoxHeader())
            write(intBytes(1))
            write(intBytes(1))
            write(intBytes(1))
        }.toByteArray()
        return wrapBox("stts", payload)
    }

    /**
     * One entry: first chunk 1, one sample per chunk, sample description 1.
     */
    private fun buildStsc(): ByteArray {
        val payload = ByteArrayOutputStream().apply {
            write(fullBoxHeader())
            write(intBytes(1))
            write(intBytes(1))
            write(intBytes(1))
            write(intBytes(1))
        }.toByteArray()
        return wrapBox("stsc", payload)
    }

    /**
     * A default sample_size of 0 means sizes follow per sample; here there is one sample of the
     * given size.
     */
    private fun buildStsz(sampleSize: Int): ByteArray {
        val payload = ByteArrayOutputStream().apply {
            write(fullBoxHeader())
            write(intBytes(0))
            write(intBytes(1))
            write(intBytes(sampleSize))
        }.toByteArray()
        return wrapBox("stsz", payload)
    }

    /**
     * Writes one 32-bit chunk offset, which must be absolute within the output file.
     */
    private fun buildStco(offset: Int): ByteArray {
        val payload = ByteArrayOutputStream().apply {
            write(fullBoxHeader())
            write(intBytes(1))
            write(intBytes(offset))
        }.toByteArray()
        return wrapBox("stco", payload)
    }

    /**
     * Length-prefixed ASCII; the single length byte fits names up to 255 bytes.
     */
    private fun pascalName(value: String): ByteArray {
        val bytes = value.toByteArray(Charsets.US_ASCII)
        return ByteArray(1 + bytes.size).also {
            it[0] = bytes.size.toByte()
            bytes.copyInto(it, 1)
        }
    }

    /**
     * Version 1 stores a 64-bit duration at payload offset 24, clamped here to the Int range;
     * version 0 stores 32 bits at offset 16; a box too short for either gives 0.
     */
    private fun readMvhdDuration(data: ByteArray, box: Box): Int {
        val version = data[box.payloadStart].toInt() and 0xff
        return if (version == 1 && box.payloadStart + 32 <= box.end) {
            readU64(data, box.payloadStart + 24).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        } else if (box.payloadStart + 20 <= box.end) {
            readU32(data, box.payloadStart + 16)
        } else {
            0
        }
    }

    /**
     * next_track_ID follows the fixed fields at payload offset 96 for version 0 and 108 for
     * version 1; 0 when the box is too short.
     */
    private fun readMvhdNextTrackId(data: ByteArray, box: Box): Int {
        val version = data[box.payloadStart].toInt() and 0xff
        val offset = if (version == 1) box.payloadStart + 108 else box.payloadStart + 96
        if (offset + 4 > box.end) return 0
        return readU32(data, offset)
    }

    /** Increments next_track_ID inside a whole `mvhd` box (header included). */
    private fun bumpNextTrackId(mvhdBox: ByteArray) {
        // Offsets 104 and 116 are payload offsets 96 and 108 plus an 8-byte header, and byte 8 is
        // the version.
        if (mvhdBox.size < 20) return
        val offset = if ((mvhdBox[8].toInt() and 0xff) == 1) 116 else 104
        if (offset + 4 <= mvhdBox.size) {
            writeU32(mvhdBox, offset, readU32(mvhdBox, offset) + 1)
        }
    }

    /**
     * The track ID follows version, flags and the creation and modification times: payload offset
     * 12 for version 0 (32-bit times), 20 for version 1 (64-bit).
     */
    private fun readTkhdTrackId(data: ByteArray, box: Box): Int {
        val version = data[box.payloadStart].toInt() and 0xff
        val offset = if (version == 1) box.payloadStart + 20 else box.payloadStart + 12
        if (offset + 4 > box.end) return 0
        return readU32(data, offset)
    }

    /** Video tracks are identified by non-zero visual or display size. */
    private fun firstVideoTkhd(moovBox: ByteArray, moov: Box): Box? {
        // Any single non-zero dimension qualifies here, while parseVideoTrackInfo needs both
        // positive, so the two can pick different tracks.
        for (child in parseBoxes(moovBox, moov.payloadStart, moov.end)) {
            if (child.type != "trak") continue
            val tkhd = parseBoxes(moovBox, child.payloadStart, child.end)
                .firstOrNull { it.type == "tkhd" } ?: continue
            val sample = readVisualSampleSize(moovBox, child)
            val display = readTkhdDisplaySize(moovBox, tkhd)
            if ((sample.first > 0 || sample.second > 0) || (display.first > 0 || display.second > 0)) {
                return tkhd
            }
        }
        return null
    }

    /**
     * The matrix begins 40 bytes into a version 0 payload and 52 into version 1; null when its 36
     * bytes do not fit in the box.
     */
    private fun tkhdMatrixOffset(data: ByteArray, box: Box): Int? {
        val version = data[box.payloadStart].toInt() and 0xff
        val matrixOffset = if (version == 1) box.payloadStart + 52 else box.payloadStart + 40
        if (matrixOffset + 36 > box.end) return null
        return matrixOffset
    }

    /**
     * Reads the first two 16.16 entries a and b: (0, 1.0) gives 90, (0, -1.0) gives 270 and (-1.0,
     * 0) gives 180. Every other matrix, including scaled or mirrored ones, gives 0.
     */
    private fun readTkhdRotationDegrees(data: ByteArray, box: Box): Int {
        val matrixOffset = tkhdMatrixOffset(data, box) ?: return 0
        val a = readU32(data, matrixOffset)
        val b = readU32(data, matrixOffset + 4)
        return when {
            a == 0 && b == 0x0001_0000 -> 90
            a == 0 && b == -0x0001_0000 -> 270
            a == -0x0001_0000 && b == 0 -> 180
            else -> 0
        }
    }

    /**
     * Width and height are the last two 16.16 words of tkhd, and ushr 16 keeps the integer part,
     * so 0x07800000 gives 1920. Payloads shorter than 84 bytes, the version 0 size, return 0 by 0.
     */
    private fun readTkhdDisplaySize(data: ByteArray, box: Box): Pair<Int, Int> {
        if (box.end - box.payloadStart < 84) return 0 to 0
        val width = (readU32(data, box.end - 8) ushr 16)
        val height = (readU32(data, box.end - 4) ushr 16)
        return width to height
    }

    /**
     * Sample entry types read for a coded width and height.
     */
    private val VISUAL_SAMPLE_ENTRIES = setOf("avc1", "hvc1", "hev1", "av01", "mp4v", "vp09")
    /**
     * Sample entry types that make isAudioTrak treat a track as audio.
     */
    private val AUDIO_SAMPLE_ENTRIES = setOf("mp4a", "lpcm", "sowt", "twos", "aac ", "samr")

    /**
     * Reads the first visual entry with both dimensions positive. Offsets 32 and 34 follow the
     * 8-byte header and 24 bytes of reserved and predefined fields.
     */
    private fun readVisualSampleSize(data: ByteArray, trak: Box): Pair<Int, Int> {
        val stsd = findBox(data, trak.payloadStart, trak.end, "stsd") ?: return 0 to 0
        for (entry in parseBoxes(data, stsd.payloadStart + 8, stsd.end)) {
            if (entry.type !in VISUAL_SAMPLE_ENTRIES) continue
            if (entry.end - entry.start < 36) continue
            val width = readU16(data, entry.start + 32)
            val height = readU16(data, entry.start + 34)
            if (width > 0 && height > 0) return width to height
        }
        return 0 to 0
    }

    /**
     * Depth-first search through trak, mdia, minf and stbl only; returns the first box of the
     * given type in file order.
     */
    private fun findBox(data: ByteArray, start: Int, end: Int, type: String): Box? {
        for (child in parseBoxes(data, start, end)) {
            if (child.type == type) return child
            if (child.type in TRAK_WALK_CONTAINERS && child.end - child.payloadStart >= 8) {
                findBox(data, child.payloadStart, child.end, type)?.let { return it }
            }
        }
        return null
    }

    private val TRAK_WALK_CONTAINERS = setOf("trak", "mdia", "minf", "stbl")

    /**
     * Discards the original ftyp content: the result is always major brand qt, minor version 0 and
     * one compatible brand qt, 20 bytes in all.
     */
    private fun rewriteMajorBrandToQuickTime(ftypBox: ByteArray): ByteArray {
        val payload = ByteArrayOutputStream(12).apply {
            write(QT_BRAND.toByteArray(Charsets.US_ASCII))
            write(intBytes(0))
            write(QT_BRAND.toByteArray(Charsets.US_ASCII))
        }.toByteArray()
        return wrapBox("ftyp", payload)
    }

    /**
     * Removes any meta directly under moov and appends the new one last; nested meta boxes, such
     * as one inside udta, stay untouched.
     */
    private fun appendMeta(moovBox: ByteArray, identifier: String): ByteArray? {
        if (moovBox.size < 8) return null
        val children = parseBoxes(moovBox, 8, moovBox.size)
        val out = ByteArrayOutputStream(moovBox.size + 256)
        for (child in children) {
            if (child.type == "meta") continue
            out.write(moovBox, child.start, child.end - child.start)
        }
        out.write(buildMetaBox(identifier))
        return wrapBox("moov", out.toByteArray())
    }

    /**
     * Here meta has no version/flags and holds hdlr, keys and ilst; ilst items 1 and 2 refer to
     * key positions 1 and 2 in buildKeysBox.
     */
    private fun buildMetaBox(identifier: String): ByteArray {
        val payload = ByteArrayOutputStream().apply {
            write(buildHdlrBox())
            write(buildKeysBox())
            write(buildIlstBox(identifier))
        }.toByteArray()
        return wrapBox("meta", payload)
    }

    /**
     * Payload: version/flags, mhlr, mdta, 12 zero bytes, and one zero byte for an empty name.
     */
    private fun buildHdlrBox(): ByteArray {
        val payload = ByteArrayOutputStream().apply {
            write(fullBoxHeader())
            write("mhlr".toByteArray(Charsets.US_ASCII))
            write("mdta".toByteArray(Charsets.US_ASCII))
            write(ByteArray(12))
            write(0)
        }.toByteArray()
        return wrapBox("hdlr", payload)
    }

    /**
     * Keys are numbered by position from 1, the index that ilst items use; the still-image-time
     * key is paired with the integer 0 in buildIlstBox.
     */
    private fun buildKeysBox(): ByteArray {
        val payload = ByteArrayOutputStream().apply {
            write(fullBoxHeader())
            write(intBytes(2))
            writeKeyEntry(this, CONTENT_IDENTIFIER_KEY)
            writeKeyEntry(this, STILL_IMAGE_TIME_KEY)
        }.toByteArray()
        return wrapBox("keys", payload)
    }

    private fun writeKeyEntry(out: ByteArrayOutputStream, key: String) {
        val keyBytes = key.toByteArray(Charsets.US_ASCII)
        out.write(intBytes(8 + keyBytes.size))
        out.write("mdta".toByteArray(Charsets.US_ASCII))
        out.write(keyBytes)
    }

    private fun buildIlstBox(identifier: String): ByteArray {
        val item1 = wrapBoxIndex(1, utf8DataBox(identifier))
        val item2 = wrapBoxIndex(2, signedIntDataBox(0))
        val payload = ByteArray(item1.size + item2.size)
        item1.copyInto(payload, 0)
        item2.copyInto(payload, item1.size)
        return wrapBox("ilst", payload)
    }

    /**
     * The data payload is a 4-byte type indicator, a 4-byte locale, then the value as UTF-8 with
     * no terminator.
     */
    private fun utf8DataBox(value: String): ByteArray {
        val payload = ByteArrayOutputStream().apply {
            write(intBytes(1))
            write(intBytes(0))
            write(value.toByteArray(Charsets.UTF_8))
        }.toByteArray()
        return wrapBox("data", payload)
    }

    private fun signedIntDataBox(value: Int): ByteArray {
        val payload = ByteArrayOutputStream().apply {
            write(intBytes(21))
            write(intBytes(0))
            write(intBytes(value))
        }.toByteArray()
        return wrapBox("data", payload)
    }

    /**
     * Returns the original moov when nothing was converted.
     */
    private fun convertCo64ToStco(moov: ByteArray): ByteArray {
        return rebuildReplacingCo64(moov, 8, moov.size)?.let { wrapBox("moov", it) } ?: moov
    }

    /**
     * Rebuilds the children of [start, end) with each convertible co64 replaced by stco,
     * rewrapping any container whose contents changed. null means either no change or a co64 here
     * that could not be converted; in both cases the parent copies this container unchanged. A
     * co64 that does not fit 32 bits therefore stays co64, and shiftChunkOffsets still handles it.
     */
    private fun rebuildReplacingCo64(data: ByteArray, start: Int, end: Int): ByteArray? {
        val children = parseBoxes(data, start, end)
        if (children.isEmpty()) return null
        val out = ByteArrayOutputStream(end - start)
        var changed = false
        for (child in children) {
            if (child.type == "co64") {
                out.write(rewriteCo64AsStco(data, child) ?: return null)
                changed = true
            } else if (child.type in CHUNK_OFFSET_CONTAINERS && child.end - child.payloadStart >= 8) {
                val inner = rebuildReplacingCo64(data, child.payloadStart, child.end)
                if (inner != null) {
                    out.write(wrapBox(child.type, inner))
                    changed = true
                } else {
                    out.write(data, child.start, child.end - child.start)
                }
            } else {
                out.write(data, child.start, child.end - child.start)
            }
        }
        return if (changed) out.toByteArray() else null
    }

    /**
     * Keeps version/flags and the count, then narrows each 64-bit offset to 32 bits; returns null
     * if the table is truncated or any offset is negative or above 0xFFFFFFFF. Each entry shrinks
     * by 4 bytes, so the box shrinks by 4 × count.
     */
    private fun rewriteCo64AsStco(data: ByteArray, box: Box): ByteArray? {
        if (box.payloadStart + 8 > box.end) return null
        val count = readU32(data, box.payloadStart + 4)
        if (count < 0) return null
        val payload = ByteArrayOutputStream(8 + count * 4).apply {
            write(data, box.payloadStart, 8)
            var offset = box.payloadStart + 8
            repeat(count) {
                if (offset + 8 > box.end) return null
                val value = readU64(data, offset)
                if (value < 0 || value > 0xFFFFFFFFL) return null
                write(intBytes(value.toInt()))
                offset += 8
            }
        }.toByteArray()
        return wrapBox("stco", payload)
    }

    /**
     * Writes mhlr into the field after version/flags of each hdlr where that field is all zero,
     * searching moov, trak, mdia, udta and meta. Sizes do not change, so the edit is made in place
     * on a copy.
     */
    private fun patchHdlrComponentTypes(moov: ByteArray): ByteArray {
        val out = moov.copyOf()
        patchHdlrIn(out, 8, out.size)
        return out
    }

    private fun patchHdlrIn(data: ByteArray, start: Int, end: Int) {
        for (child in parseBoxes(data, start, end)) {
            if (child.type == "hdlr" && child.payloadStart + 8 <= child.end) {
                val typeOffset = child.payloadStart + 4
                val isZeroType = data[typeOffset] == 0.toByte() &&
                    data[typeOffset + 1] == 0.toByte() &&
                    data[typeOffset + 2] == 0.toByte() &&
                    data[typeOffset + 3] == 0.toByte()
                if (isZeroType && data[child.payloadStart + 5] == 0.toByte() &&
                    data[child.payloadStart + 6] == 0.toByte() &&
                    data[child.payloadStart + 7] == 0.toByte()
                ) {
                    "mhlr".toByteArray(Charsets.US_ASCII).copyInto(data, typeOffset)
                }
            } else if (child.type in HDLR_CONTAINERS && child.end - child.payloadStart >= 8) {
                patchHdlrIn(data, child.payloadStart, child.end)
            }
        }
    }

    /**
     * Adds delta to every stco and co64 entry reached through the chunk-offset containers,
     * clamping results below zero to 0; works on a copy.
     */
    private fun shiftChunkOffsets(moov: ByteArray, delta: Int): ByteArray {
        val out = moov.copyOf()
        shiftChunkOffsetsIn(out, 8, out.size, delta)
        return out
    }

    private fun shiftChunkOffsetsIn(data: ByteArray, start: Int, end: Int, delta: Int) {
        for (child in parseBoxes(data, start, end)) {
            when {
                child.type == "stco" -> addU32Entries(data, child.payloadStart, child.end, delta)
                child.type == "co64" -> addU64Entries(data, child.payloadStart, child.end, delta)
                child.type in CHUNK_OFFSET_CONTAINERS && child.end - child.payloadStart >= 8 ->
                    shiftChunkOffsetsIn(data, child.payloadStart, child.end, delta)
            }
        }
    }

    /**
     * Entries start after version/flags and the 32-bit count; a count larger than the table stops
     * at the box end.
     */
    private fun addU32Entries(data: ByteArray, payloadStart: Int, end: Int, delta: Int) {
        var offset = payloadStart + 8
        if (offset > end) return
        val count = readU32(data, payloadStart + 4)
        repeat(count) {
            if (offset + 4 > end) return
            val value = readU32(data, offset) + delta
            writeU32(data, offset, value.coerceAtLeast(0))
            offset += 4
        }
    }

    private fun addU64Entries(data: ByteArray, payloadStart: Int, end: Int, delta: Int) {
        var offset = payloadStart + 8
        if (offset > end) return
        val count = readU32(data, payloadStart + 4)
        repeat(count) {
            if (offset + 8 > end) return
            val value = readU64(data, offset) + delta
            writeU64(data, offset, value.coerceAtLeast(0))
            offset += 8
        }
    }

    /**
     * Byte range of one box in the array it was parsed from: start is the size field, payloadStart
     * follows the 8- or 16-byte header, and end is exclusive.
     */
    private data class Box(
        val type: String,
        val start: Int,
        val payloadStart: Int,
        val end: Int,
    )

    /**
     * Containers descended into when converting or shifting chunk offset tables.
     */
    private val CHUNK_OFFSET_CONTAINERS =
        setOf("moov", "trak", "edts", "mdia", "minf", "stbl", "moof", "traf")

    /**
     * Containers searched for hdlr boxes to patch.
     */
    private val HDLR_CONTAINERS =
        setOf("moov", "trak", "mdia", "udta", "meta")

    private val MEBX = "mebx".toByteArray(Charsets.US_ASCII)

    /**
     * Version 0 with zero flags.
     */
    private fun fullBoxHeader(): ByteArray = ByteArray(4)

    private fun intBytes(value: Int): ByteArray =
        ByteArray(4).also { writeU32(it, 0, value) }

    /**
     * Reads sibling boxes in [start, end). Size 1 means a 64-bit size follows the type, and size 0
     * means the box runs to end. Parsing stops at the first box that is smaller than its header or
     * extends past end, so callers see only the boxes before it.
     */
    private fun parseBoxes(data: ByteArray, start: Int, end: Int): List<Box> {
        val boxes = mutableListOf<Box>()
        var offset = start
        while (offset + 8 <= end) {
            var size = readU32(data, offset).toLong()
            val type = readType(data, offset + 4)
            var headerSize = 8
            if (size == 1L) {
                if (offset + 16 > end) break
                size = readU64(data, offset + 8)
                headerSize = 16
            } else if (size == 0L) {
                size = (end - offset).toLong()
            }
            if (size < headerSize || offset + size > end) break
            boxes.add(Box(type, offset, offset + headerSize, (offset + size).toInt()))
            offset += size.toInt()
        }
        return boxes
    }

    /**
     * Always writes a 32-bit size with an 8-byte header, so rebuilt containers never use the
     * 64-bit form.
     */
    private fun wrapBox(type: String, payload: ByteArray): ByteArray {
        val box = ByteArray(8 + payload.size)
        writeU32(box, 0, box.size)
        type.toByteArray(Charsets.US_ASCII).copyInto(box, 4)
        payload.copyInto(box, 8)
        return box
    }

    /**
     * Like wrapBox, but the type field holds a 32-bit index; used for ilst items and mebx key
     * boxes.
     */
    private fun wrapBoxIndex(index: Int, payload: ByteArray): ByteArray {
        val box = ByteArray(8 + payload.size)
        writeU32(box, 0, box.size)
        writeU32(box, 4, index)
        payload.copyInto(box, 8)
        return box
    }

    private fun readType(data: ByteArray, offset: Int): String =
        String(data, offset, 4, Charsets.US_ASCII)

    private fun readU16(data: ByteArray, offset: Int): Int =
        ByteBuffer.wrap(data, offset, 2).order(ByteOrder.BIG_ENDIAN).short.toInt() and 0xffff

    /**
     * All reads and writes are big-endian; ByteBuffer.wrap throws IndexOutOfBoundsException when
     * the range does not fit the array.
     */
    private fun readU32(data: ByteArray, offset: Int): Int =
        ByteBuffer.wrap(data, offset, 4).order(ByteOrder.BIG_ENDIAN).int

    private fun readU64(data: ByteArray, offset: Int): Long =
        ByteBuffer.wrap(data, offset, 8).order(ByteOrder.BIG_ENDIAN).long

    private fun writeU32(data: ByteArray, offset: Int, value: Int) {
        ByteBuffer.wrap(data, offset, 4).order(ByteOrder.BIG_ENDIAN).putInt(value)
    }

    private fun writeU64(data: ByteArray, offset: Int, value: Long) {
        ByteBuffer.wrap(data, offset, 8).order(ByteOrder.BIG_ENDIAN).putLong(value)
    }

    private fun writeF32(data: ByteArray, offset: Int, value: Float) {
        ByteBuffer.wrap(data, offset, 4).order(ByteOrder.BIG_ENDIAN).putFloat(value)
    }

    private fun writeF64(data: ByteArray, offset: Int, value: Double) {
        ByteBuffer.wrap(data, offset, 8).order(ByteOrder.BIG_ENDIAN).putDouble(value)
    }

    /**
     * Naive search returning the first match index, or -1 for an empty or longer pattern.
     */
    private fun ByteArray.indexOf(sub: ByteArray): Int {
        if (sub.isEmpty() || size < sub.size) return -1
        outer@ for (i in 0..size - sub.size) {
            for (j in sub.indices) {
                if (this[i + j] != sub[j]) continue@outer
            }
            return i
        }
        return -1
    }

    /**
     * Like indexOf but starts at from; a from past the last possible start leaves the loop empty
     * and returns -1.
     */
    private fun ByteArray.indexOfFrom(sub: ByteArray, from: Int): Int {
        if (sub.isEmpty() || size < sub.size || from < 0) return -1
        outer@ for (i in from..size - sub.size) {
            for (j in sub.indices) {
                if (this[i + j] != sub[j]) continue@outer
            }
            return i
        }
        return -1
    }
}
