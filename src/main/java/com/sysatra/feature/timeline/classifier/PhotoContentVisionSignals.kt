package com.sysatra.feature.timeline.classifier

import android.graphics.RectF
import com.sysatra.feature.timeline.VisionSceneLabel

/**
 * Every field defaults to zero, false or empty (the picture to square), so a default instance
 * carries no signal.
 */
data class PhotoContentVisionSignals(
    val textCoverage: Double = 0.0,
    val textRegionCount: Int = 0,
    val tableLikeText: Boolean = false,
    val sparsePrintedText: Boolean = false,
    val documentMaskCoverage: Double = 0.0,
    val centerDocumentMaskCoverage: Double = 0.0,
    val hasBarcode: Boolean = false,
    val physicalAlbumLayout: Boolean = false,
    val hasLongDigitRun: Boolean = false,
    val sceneMemoryScore: Double = 0.0,
    val sceneDocumentScore: Double = 0.0,
    val rectangleFrames: List<RectF> = emptyList(),
    val topLabels: List<String> = emptyList(),
    val topSceneLabels: List<VisionSceneLabel> = emptyList(),
    val faceCount: Int = 0,
    val topChromeScore: Double = 0.0,
    val bottomChromeScore: Double = 0.0,
    val screenLikeScore: Double = 0.0,
    val pipelineReasons: List<String> = emptyList(),
    /** Width over height of the analysed picture, whose sides the 0–1 [rectangleFrames] divide. */
    val imageAspect: Double = 1.0,
) {
    /**
     * Larger of the whole-image and center mask coverage, so a document filling only the center
     * still counts; 0.2 and 0.6 give 0.6, and the defaults give 0.0.
     */
    val documentMaskMax: Double
        get() = maxOf(documentMaskCoverage, centerDocumentMaskCoverage)
}
