package com.sysatra.feature.shared

import com.sysatra.feature.common.LiveMotionDownloadService

/**
 * Joins a still and its live-motion clip into one Motion Photo JPEG: the still with an XMP
 * packet naming the clip (GCamera and Container items), followed by the clip's bytes.
 */
object MotionPhotoMuxer {
    private const val MIN_VIDEO_BYTES = 32
    private val XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray(Charsets.US_ASCII)

    /** Returns the Motion Photo bytes, or null when the still is no JPEG or the clip no MP4/QuickTime. */
    fun mux(still: ByteArray, video: ByteArray): ByteArray? {
        if (video.size < MIN_VIDEO_BYTES || !LiveMotionDownloadService.hasFtyp(video)) return null
        val jpeg = StillImageNormalizer.jpegForMotionPhotoMux(still) ?: return null
        if (!MotionPhotoExtractor.isJpeg(jpeg)) return null
        val xmp = xmpPacket(video.size).toByteArray(Charsets.UTF_8)
        val segmentLength = 2 + XMP_NAMESPACE.size + xmp.size
        if (segmentLength > 0xFFFF) return null
        val app1 = byteArrayOf(
            0xFF.toByte(), 0xE1.toByte(),
            (segmentLength shr 8).toByte(), (segmentLength and 0xFF).toByte(),
        ) + XMP_NAMESPACE + xmp
        val at = insertOffset(jpeg)
        return jpeg.copyOfRange(0, at) + app1 + jpeg.copyOfRange(at, jpeg.size) + video
    }

    // After SOI and any leading JFIF APP0 / Exif APP1 segments, so Exif stays first.
    private fun insertOffset(jpeg: ByteArray): Int {
        var i = 2
        while (i + 4 <= jpeg.size && jpeg[i] == 0xFF.toByte()) {
            val marker = jpeg[i + 1].toInt() and 0xFF
            if (marker != 0xE0 && !(marker == 0xE1 && startsWith(jpeg, i + 4, "Exif"))) break
            val length = ((jpeg[i + 2].toInt() and 0xFF) shl 8) or (jpeg[i + 3].toInt() and 0xFF)
            if (length < 2 || i + 2 + length > jpeg.size) break
            i += 2 + length
        }
        return i
    }

    private fun startsWith(bytes: ByteArray, offset: Int, text: String): Boolean =
        offset + text.length <= bytes.size &&
            text.indices.all { bytes[offset + it] == text[it].code.toByte() }

    private fun xmpPacket(videoLength: Int): String =
        "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>" +
            "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">" +
            "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">" +
            "<rdf:Description rdf:about=\"\"" +
            " xmlns:GCamera=\"http://ns.google.com/photos/1.0/camera/\"" +
            " xmlns:Container=\"http://ns.google.com/photos/1.0/container/\"" +
            " xmlns:Item=\"http://ns.google.com/photos/1.0/container/item/\"" +
            " GCamera:MotionPhoto=\"1\" GCamera:MotionPhotoVersion=\"1\"" +
            " GCamera:MotionPhotoPresentationTimestampUs=\"0\">" +
            "<Container:Directory><rdf:Seq>" +
            "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"image/jpeg\" Item:Semantic=\"Primary\"/></rdf:li>" +
            "<rdf:li rdf:parseType=\"Resource\"><Container:Item Item:Mime=\"video/mp4\" Item:Semantic=\"MotionPhoto\" Item:Length=\"$videoLength\"/></rdf:li>" +
            "</rdf:Seq></Container:Directory>" +
            "</rdf:Description></rdf:RDF></x:xmpmeta>" +
            "<?xpacket end=\"w\"?>"
}
