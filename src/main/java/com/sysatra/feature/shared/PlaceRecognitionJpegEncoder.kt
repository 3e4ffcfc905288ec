package com.sysatra.feature.shared

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64

/**
 * The JPEG a place-recognition run sends: a still's original re-encoded as a plain SDR JPEG with its
 * orientation applied ([StillJpegEncoder]), or a video frame, with the SHA-256 that keys the stored
 * result.
 */
object PlaceRecognitionJpegEncoder {
    private const val FRAME_QUALITY = 90

    data class Encoded(
        val imageSha256: String,
        val base64Jpeg: String,
    )

    /** Null when the bytes can't be decoded. */
    fun encodeStill(originalBytes: ByteArray): Encoded? =
        StillJpegEncoder.toBaselineJpeg(originalBytes)?.let(::encoded)

    /** Null when the frame can't be compressed. */
    fun encodeFrame(frame: Bitmap): Encoded? {
        val out = ByteArrayOutputStream()
        if (!frame.compress(Bitmap.CompressFormat.JPEG, FRAME_QUALITY, out)) return null
        return encoded(out.toByteArray())
    }

    private fun encoded(jpeg: ByteArray): Encoded {
        val digest = MessageDigest.getInstance("SHA-256").digest(jpeg)
        return Encoded(
            imageSha256 = digest.joinToString("") { "%02x".format(it) },
            base64Jpeg = Base64.getEncoder().encodeToString(jpeg),
        )
    }
}
