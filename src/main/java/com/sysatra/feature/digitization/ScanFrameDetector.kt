package com.sysatra.feature.digitization

import android.util.Log
import androidx.camera.core.ImageProxy

/**
 * Live-preview quad detection using the OpenCV multi-photo pipeline. Falls back to
 * [BrightnessFrameDetector] when the frame can't be decoded, OpenCV isn't loaded or no quad is found.
 */
object ScanFrameDetector {

    data class Result(
        val quads: List<NormalizedQuad>,
        val bufferAspect: Float,
    )

    fun detect(image: ImageProxy): Result {
        val bgr = ScanImageProxyDecoder.toBitmap(image, 800) ?: return BrightnessFrameDetector.detect(image)
        if (!ScanOpenCv.ensureLoaded()) return BrightnessFrameDetector.detect(image)

        val raw = ScanMultiPhotoDetector.detect(bgr, true)
        val filtered = ScanMultiPhotoDetector.filterNMS(raw, true)
        val quads = ScanMultiPhotoDetector.sortForDisplay(filtered.map { it.quad })
        if (quads.isEmpty()) {
            // Resetting to 0 makes the next non-empty frame log again.
            lastLoggedCount = 0
            return BrightnessFrameDetector.detect(image)
        }
        // Only log when the number of detected quads changes.
        if (quads.size != lastLoggedCount) {
            lastLoggedCount = quads.size
            Log.i(TAG, "detect frame: raw=${filtered.size} nms=${quads.size}")
        }
        /**
         * Height is clamped to 1 so a zero-height bitmap cannot divide by zero; 800x600 gives
         * 1.333.
         */
        val bufferAspect = bgr.width.toFloat() / bgr.height.coerceAtLeast(1)
        return Result(quads, bufferAspect)
    }

    private const val TAG = "ScanPipeline"
    /**
     * Starts at -1, which no list size equals, so the first detection always logs.
     */
    private var lastLoggedCount = -1

    fun resetLogState() {
        lastLoggedCount = -1
    }
}
