/*
 * Splits short-post caption sessions into published and draft groups for the publish history list.
 * A session counts as published if it has a delivery batch id or its id is in the copy-published
 * set. Undelivered sessions in that set join the published group, and the rest stay drafts.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.core.database.CaptionPublishSessionEntity
import kotlinx.serialization.json.Json

object PublishHistoryShortPostSegmentFilter {
    /**
     * Turns the ids into a set, removing duplicates, for the membership checks the other methods
     * make.
     */
    fun copyPublishedDraftIds(draftIds: Collection<String>): Set<String> = draftIds.toSet()

    fun isInPublishedSegment(
        session: CaptionPublishSessionEntity,
        copyPublishedDraftIds: Set<String>,
    ): Boolean = session.deliverBatchIdRaw != null || session.id in copyPublishedDraftIds

    fun publishedSessions(
        imageDelivered: List<CaptionPublishSessionEntity>,
        undelivered: List<CaptionPublishSessionEntity>,
        copyPublishedDraftIds: Set<String>,
    ): List<CaptionPublishSessionEntity> {
        // Records ids already added, so a session found in both lists is added only once, taken
        // from the image-delivered list.
        val seen = LinkedHashSet<String>()
        val out = ArrayList<CaptionPublishSessionEntity>()
        for (session in imageDelivered) {
            if (seen.add(session.id)) out.add(session)
        }
        for (session in undelivered) {
            if (session.id in copyPublishedDraftIds && seen.add(session.id)) out.add(session)
        }
        // Newest first, using creation time when there is no delivery time. For example, a session
        // delivered at 200 comes before one created at 150 and never delivered.
        return out.sortedByDescending { it.deliveredAtMillis ?: it.createdAtMillis }
    }

    fun draftSessions(
        undelivered: List<CaptionPublishSessionEntity>,
        copyPublishedDraftIds: Set<String>,
    ): List<CaptionPublishSessionEntity> = undelivered.filter { session ->
        session.id !in copyPublishedDraftIds && !shouldHideLongformEphemeralShell(session)
    }

    /** 未生成过批次、无成稿、但已有参考图且偏向长文的 session 不展示在草稿列表。*/
    private fun shouldHideLongformEphemeralShell(session: CaptionPublishSessionEntity): Boolean {
        if (session.generationBatchCount > 0) return false
        if (session.finalCaptionText?.trim().orEmpty().isNotEmpty()) return false
        // Ref JSON that cannot be parsed counts as no refs, so the session stays visible.
        val orderedRefs = runCatching { Json.decodeFromString<List<String>>(session.orderedRefsRaw) }
            .getOrDefault(emptyList())
        if (orderedRefs.isEmpty()) return false
        val ch = DraftPreviewChannel.fromRaw(session.previewChannelRaw)
        return when {
            // A longform preview channel always hides the shell. Otherwise the number of refs
            // decides through the suggest policy.
            ch == DraftPreviewChannel.LONGFORM -> true
            else -> when (DraftChannelSuggestPolicy.suggestion(orderedRefs.size)) {
                is DraftChannelSuggestPolicy.Suggestion.PreferLongform -> true
                else -> false
            }
        }
    }
}
