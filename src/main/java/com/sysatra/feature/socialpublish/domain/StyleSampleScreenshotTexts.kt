package com.sysatra.feature.socialpublish.domain

/**
 * Boundary for callers that only need the resulting placement; the rules live in
 * [StyleSampleScreenshotGate.decide].
 */
object StyleSampleScreenshotTexts {
    /** Classify one screenshot's OCR text via the default gate. `null` for no text. */
    fun placementIfRecognized(text: String?): StyleSampleScreenshotPlacement? =
        text?.let { StyleSampleScreenshotGate.decide(it).placement }
}
