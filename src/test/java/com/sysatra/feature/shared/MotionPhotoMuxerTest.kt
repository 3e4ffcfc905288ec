package com.sysatra.feature.shared

import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A live original is saved as one Motion Photo JPEG, which the app's own extractor reads back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MotionPhotoMuxerTest {
    // SOI, JFIF APP0, SOF0 of 640x480, SOS with two data bytes, EOI: enough for the marker walk.
    private val still = bytes(
        0xFF, 0xD8,
        0xFF, 0xE0, 0x00, 0x10, 'J', 'F', 'I', 'F', 0x00, 0x01, 0x01, 0x00, 0x00, 0x01, 0x00, 0x01, 0x00, 0x00,
        0xFF, 0xC0, 0x00, 0x0B, 0x08, 0x01, 0xE0, 0x02, 0x80, 0x01, 0x01, 0x11, 0x00,
        0xFF, 0xDA, 0x00, 0x08, 0x01, 0x01, 0x00, 0x00, 0x3F, 0x00, 0x12, 0x34,
        0xFF, 0xD9,
    )
    private val video = bytes(0x00, 0x00, 0x00, 0x18, 'f', 't', 'y', 'p', 'm', 'p', '4', '2') + ByteArray(40) { it.toByte() }

    @Test
    fun theMuxedJpegCarriesTheClipAndItsStill() {
        val muxed = MotionPhotoMuxer.mux(still, video)!!

        assertTrue(MotionPhotoExtractor.isJpeg(muxed))
        assertTrue(MotionPhotoExtractor.declaresMotionPhoto(muxed, muxed.size.toLong()))
        assertArrayEquals(video, MotionPhotoExtractor.extractMp4(muxed))
        // The still keeps its frame size; the XMP packet sits after the JFIF segment.
        val stillPart = MotionPhotoExtractor.stillImageBytes(muxed)
        assertEquals(640 to 480, ImageDisplayOrientation.jpegSofSize(stillPart))
        assertArrayEquals(still.copyOfRange(0, 20), stillPart.copyOfRange(0, 20))
    }

    @Test
    fun withoutAJpegStillOrAnMp4ClipNothingIsMuxed() {
        assertNull(MotionPhotoMuxer.mux(still, ByteArray(64)))
        assertNull(MotionPhotoMuxer.mux(still, video.copyOfRange(0, 20)))
    }

    private fun bytes(vararg values: Any): ByteArray = values.map {
        when (it) {
            is Int -> it.toByte()
            is Char -> it.code.toByte()
            else -> error(it)
        }
    }.toByteArray()
}
