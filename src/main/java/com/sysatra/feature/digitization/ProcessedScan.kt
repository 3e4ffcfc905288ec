package com.sysatra.feature.digitization

import android.graphics.Bitmap

/** A processed scan. */
data class ProcessedScan(
    val sourceImage: Bitmap,
    val seed: NormalizedQuad,
    val frameCount: Int,
    /** True when the source image is already a rectified crop. */
    val sourceAlreadyRectified: Boolean = false,
) {
    /** e.g. "1280×960". */
    val pixelSizeDescription: String
        get() = "${sourceImage.width}×${sourceImage.height}"
}
