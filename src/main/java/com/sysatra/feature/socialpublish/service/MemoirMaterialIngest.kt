/*
 * Turns a screenshot into memoir material drafts. analyze runs OCR on the image Uri and passes the
 * recognized lines to drafts. drafts splits the lines into wall entries, one draft per entry. Each
 * draft keeps the source ref and capture time.
 */
package com.sysatra.feature.socialpublish.service

import android.net.Uri
import com.sysatra.feature.socialpublish.domain.MemoirMaterialEntryDraft
import com.sysatra.feature.socialpublish.domain.MemoirMomentsWallSplitter
import com.sysatra.feature.socialpublish.domain.MemoirOcrLine
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MemoirMaterialIngest @Inject constructor(
    private val ocrService: MemoirStructuredOcrService,
) {
    /**
     * Suspends during OCR; the ref and timestamp are passed through unchanged.
     */
    suspend fun analyze(
        ref: String,
        uri: Uri,
        capturedAtMillis: Long,
    ): List<MemoirMaterialEntryDraft> {
        val lines = ocrService.recognizeUri(uri)
        return drafts(lines, ref, capturedAtMillis)
    }

    /**
     * Usable without OCR when lines already exist. By default every draft is marked for style
     * learning.
     */
    fun drafts(
        lines: List<MemoirOcrLine>,
        sourceRef: String,
        capturedAtMillis: Long,
        useForStyleLearning: Boolean = true,
    ): List<MemoirMaterialEntryDraft> =
        MemoirMomentsWallSplitter.split(lines).map { entry ->
            MemoirMaterialEntryDraft(
                sourceScreenshotRef = sourceRef,
                platform = entry.platform,
                caption = entry.caption,
                location = entry.location,
                determinedYear = entry.determinedYear,
                determinedMonth = entry.determinedMonth,
                determinedDay = entry.determinedDay,
                capturedAtMillis = capturedAtMillis,
                useForStyleLearning = useForStyleLearning,
            )
        }
}
