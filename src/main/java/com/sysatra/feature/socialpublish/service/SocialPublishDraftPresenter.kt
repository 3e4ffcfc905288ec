package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.LocalAssetEntity

/**
 * Turns a photo selection into the records a social draft opens with, and the entry toast that
 * goes with them.
 */
object SocialPublishDraftPresenter {
    /** The draft pool holds at most this many photos, as many as its extracted items. */
    const val MAX_DRAFT_PHOTOS = 60

    /** Records in selection order; ids without a stored asset are dropped. */
    fun recordsForDraft(
        selectedAssetIds: Set<String>,
        entitiesByMediaId: Map<String, LocalAssetEntity>,
    ): List<LocalAssetEntity> = selectedAssetIds.mapNotNull { entitiesByMediaId[it] }

    /**
     * No records gives no payload and the "no photos" toast; more than [MAX_DRAFT_PHOTOS] keeps the
     * first ones and says how many; otherwise all records open without a toast.
     */
    fun entryResult(records: List<LocalAssetEntity>): SocialDraftEntryResult = when {
        records.isEmpty() -> SocialDraftEntryResult(
            payload = null,
            entryToastRes = SocialPublishEntryCopy.noUsablePhotosRes(),
        )
        records.size > MAX_DRAFT_PHOTOS -> SocialDraftEntryResult(
            payload = SocialDraftPayload(records.take(MAX_DRAFT_PHOTOS)),
            entryToastRes = SocialPublishEntryCopy.trimmedRes(),
            entryToastCount = MAX_DRAFT_PHOTOS,
        )
        else -> SocialDraftEntryResult(payload = SocialDraftPayload(records))
    }
}
