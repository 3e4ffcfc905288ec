/*
 * Picks preview text for a session: a non-blank final caption wins, else batches are scanned
 * newest first for a non-blank body, then title; deleteConfirmPreview passes this through
 * PublishHistoryCopy.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.core.database.CaptionPublishSessionEntity
import com.sysatra.feature.socialpublish.service.CaptionGenerationHistoryStore
import com.sysatra.feature.socialpublish.service.PersistedCaptionV2Pack

/**
 * 历史预览文案：优先已确认正文，否则取最近批次首条非空 body，再退到首条非空标题；跳过空行。
 */
object CaptionPublishHistoryPreview {

    suspend fun text(
        session: CaptionPublishSessionEntity,
        historyStore: CaptionGenerationHistoryStore,
    ): String {
        // Whitespace-only captions count as absent; a set caption returns before any history is
        // loaded.
        session.finalCaptionText?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        return previewFromLatestBatch(session, historyStore).orEmpty()
    }

    suspend fun deleteConfirmPreview(
        session: CaptionPublishSessionEntity,
        historyStore: CaptionGenerationHistoryStore,
    ): String {
        val raw = text(session, historyStore)
        return PublishHistoryCopy.deleteConfirmPreview(raw)
    }

    private suspend fun previewFromLatestBatch(
        session: CaptionPublishSessionEntity,
        historyStore: CaptionGenerationHistoryStore,
    ): String? {
        // Descending batchIndex: indices 0, 2, 1 are tried as 2, 1, 0.
        val batches = historyStore.loadBatches(session.id).sortedByDescending { it.batchIndex }
        for (batch in batches) {
            // Undecodable batches are skipped; the search continues with older ones.
            val pack = historyStore.decodePack(batch) ?: continue
            draftListPreviewText(pack)?.let { return it }
        }
        return null
    }

    private fun draftListPreviewText(pack: PersistedCaptionV2Pack): String? {
        // Any non-blank body in a pack beats all its titles.
        pack.bodies.firstNotNullOfOrNull { body -> body.text.trim().takeIf { it.isNotEmpty() } }?.let { return it }
        pack.titles.firstNotNullOfOrNull { title -> title.trim().takeIf { it.isNotEmpty() } }?.let { return it }
        return null
    }
}
