package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.CaptionV2BatchEntry

/** Appends the entry's generation pack to the caption history of the current draft. */
internal suspend fun SocialDraftEntryViewModel.appendCaptionBatch(batchIndex: Int, entry: CaptionV2BatchEntry) {
    // currentDraftId is read when this runs, not when the batch was requested.
    captionHistoryStore.appendBatch(
        sessionId = currentDraftId,
        batchIndex = batchIndex,
        pack = entry.pack,
    )
}
