/*
 * Carries everything the history detail screen renders. The defaults stand for nothing loaded yet:
 * no session, no batches, an empty photo snapshot, no image URIs and no continue-edit
 * availability.
 */
package com.sysatra.feature.socialpublish.ui

import android.net.Uri

import com.sysatra.core.database.CaptionGenerationBatchEntity
import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.feature.socialpublish.service.CaptionPublishHistoryResumeBuilder

/**
 * imageUriByRef maps a photo reference string to its URI. A reference with no entry has no image
 * to show.
 */
data class CaptionPublishHistoryDetailUiState(
    val session: CaptionPublishSessionEntity? = null,
    val batches: List<CaptionGenerationBatchEntity> = emptyList(),
    val photoSnapshot: CaptionPublishHistoryPhotoSnapshot = CaptionPublishHistoryPhotoSnapshot(),
    val imageUriByRef: Map<String, Uri> = emptyMap(),
    val continueEditAvailability: CaptionPublishHistoryResumeBuilder.Availability =
        CaptionPublishHistoryResumeBuilder.Availability.none
)
