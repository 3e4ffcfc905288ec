package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.StyleSampleScreenshotTexts
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Resolves a reference image to its local copy and OCRs it, then hands the text to
 * [StyleSampleScreenshotTexts.placementIfRecognized] to derive a placement.
 */
@Singleton
class StyleSampleScreenshotReader @Inject constructor(
    private val ocr: MemoirStructuredOcrService,
    private val candidateStore: MemoirScreenshotCandidateStore,
) {
    /** One OCR read outcome: a recognized placement, or [StyleSampleRead.Unavailable]. */
    suspend fun read(ref: String?, fallbackUri: String?): StyleSampleRead {
        // Every stage that yields null (an unresolved ref, no OCR text, or unrecognized text) ends
        // the read as Unavailable, so callers cannot tell which stage failed.
        val uri = candidateStore.resolveUri(ref.orEmpty(), fallbackUri) ?: return StyleSampleRead.Unavailable
        val text = ocr.recognizeText(uri) ?: return StyleSampleRead.Unavailable
        val placement = StyleSampleScreenshotTexts.placementIfRecognized(text) ?: return StyleSampleRead.Unavailable
        return StyleSampleRead.Placed(placement)
    }
}
