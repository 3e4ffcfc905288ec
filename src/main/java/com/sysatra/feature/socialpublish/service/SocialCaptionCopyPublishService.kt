/*
 * Saves a copied caption as a draft in the caption history. When media refs are given, it also
 * upserts published delivery records for that draft, keyed by the session id.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.delivery.SocialDeliverRecordWriter
import com.sysatra.feature.socialpublish.domain.DraftPreviewChannel
import com.sysatra.feature.socialpublish.domain.SocialPlatform
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SocialCaptionCopyPublishService @Inject constructor(
    private val historyStore: CaptionGenerationHistoryStore,
    private val deliverRecordWriter: SocialDeliverRecordWriter,
) {
    /**
     * 与复制正文共用 draft 落盘；有素材时再写入发佈记录。
     * @return draft 是否落盘
     */
    suspend fun publishOnBodyCopy(
        sessionId: String,
        platform: SocialPlatform,
        caption: String,
        orderedRefs: List<String>,
        personaId: String?,
    ): Boolean {
        // With no refs, only the draft is saved and its result is returned; no session is ensured
        // and no delivery record is written.
        if (orderedRefs.isEmpty()) {
            return historyStore.saveDraftCaption(
                sessionId = sessionId,
                platform = platform,
                previewChannel = DraftPreviewChannel.from(platform),
                finalCaption = caption,
                orderedRefs = orderedRefs,
                personaId = personaId,
            )
        }

        // Runs before the draft save and records the refs and persona on the session.
        historyStore.ensureSession(
            sessionId = sessionId,
            orderedRefs = orderedRefs,
            personaId = personaId,
        )
        val savedDraft = historyStore.saveDraftCaption(
            sessionId = sessionId,
            platform = platform,
            previewChannel = DraftPreviewChannel.from(platform),
            finalCaption = caption,
            orderedRefs = orderedRefs,
            personaId = personaId,
        )
        // A failed draft save skips the delivery records, so they are never written without a
        // saved draft.
        if (!savedDraft) return false

        // The session id serves as the draft id, and the refs are passed on as ordered local ids.
        deliverRecordWriter.upsertPublishedRecordsForDraft(
            draftId = sessionId,
            platform = platform,
            caption = caption,
            orderedLocalIds = orderedRefs,
            personaId = personaId,
        )
        return true
    }
}
