/*
 * Picks the bytes to upload or to mux from a still image, re-encoding through StillJpegEncoder
 * only when needed and otherwise passing the bytes through with capture metadata added.
 */
package com.sysatra.feature.shared

import com.sysatra.feature.common.OriginalCaptureMetadata

/** 上傳前同步單張轉換；HEIC 轉換請用 [StillHeicEncoder]。 */
object StillImageNormalizer {

    /**
     * 上傳用的原圖位元組：
     * JPEG 動態照片 → 僅取靜態主影像；動態照片或有 HDR gain map 時展平為 SDR JPEG。
     */
    fun forIosOriginalUpload(raw: ByteArray, capture: OriginalCaptureMetadata? = null): ByteArray {
        // Non-JPEG input is returned as it is, only with `capture` written in when one is given.
        if (!MotionPhotoExtractor.isJpeg(raw)) return capture?.ensureInImageBytes(raw) ?: raw

        val still = MotionPhotoExtractor.stillImageBytes(raw)
        // A still that comes out shorter than the raw bytes means extra data was trimmed, and that
        // case is treated as a motion photo.
        val wasMotion = still.size < raw.size
        // If re-encoding fails, this falls back to the still with metadata, then to the bare
        // still.
        return if (wasMotion || MotionPhotoExtractor.hasHdrGainMap(still)) {
            StillJpegEncoder.toBaselineJpeg(still, capture = capture)
                ?: capture?.ensureInImageBytes(still)
                ?: still
        } else {
            capture?.ensureInImageBytes(still) ?: still
        }
    }

    /** Motion Photo mux 用靜態 JPEG。 */
    fun jpegForMotionPhotoMux(still: ByteArray): ByteArray? {
        if (!MotionPhotoExtractor.isJpeg(still)) {
            return StillJpegEncoder.toBaselineJpeg(still)
        }
        val plain = MotionPhotoExtractor.stillImageBytes(still)
        // The still is re-encoded only when its orientation needs baking into the pixels.
        if (!ImageDisplayOrientation.needsBake(plain)) return plain
        return StillJpegEncoder.toBaselineJpeg(plain) ?: plain
    }
}
