/*
 * Converts local drafts into ArticleDraftResponse and ArticleDraftListItem values. Each ref
 * becomes an image asset with no URL and zero size, keyed by the orchestrator's id for that ref.
 * Both shapes report the DRAFT lifecycle and use the empty-string marker for URL and expiry.
 * unhostedListItems filters drafts against hosted tokens before mapping them and keeps the input
 * order.
 */
package com.sysatra.feature.socialpublish.domain

import com.sysatra.feature.socialpublish.service.LongformArticleOrchestrator
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * 本地草稿 [LongformLocalDraft] → [ArticleDraftResponse] / [ArticleDraftListItem]。
 */
object LongformLocalDraftContent {
    /** 无时间值时使用的空串标记。 */
    const val NO_EXPIRY_ISO: String = ""

    /**
     * Output keeps the refs' order and length, so duplicate refs give duplicate assets.
     */
    fun imagePool(orderedRefs: List<String>): List<ArticleImageAsset> =
        orderedRefs.map { ref ->
            ArticleImageAsset(
                assetId = LongformArticleOrchestrator.assetIdForRef(ref),
                url = null,
                width = 0,
                height = 0,
            )
        }

    /**
     * Local drafts have no server compose page, charges or expiry time, so credits are 0 and the
     * URL and expiry strings empty.
     */
    fun response(draft: LongformLocalDraft): ArticleDraftResponse = ArticleDraftResponse(
        token = draft.localDraftId,
        title = draft.title,
        blocks = draft.blocks,
        imagePool = imagePool(draft.orderedRefs),
        revision = draft.revision.toULong(),
        targetTextLength = draft.targetTextLength,
        targetPreset = draft.targetPreset,
        imageCreditsCharged = 0,
        textCreditsCharged = 0,
        lifecycle = ArticleDraftLifecycle.DRAFT.rawValue,
        composeURL = NO_EXPIRY_ISO,
        expiresAtISO = NO_EXPIRY_ISO,
        placeName = draft.placeName,
    )

    /**
     * Unlike response, this sets updatedAtISO from the draft's update time and publishedAtISO to
     * null.
     */
    fun listItem(draft: LongformLocalDraft): ArticleDraftListItem = ArticleDraftListItem(
        token = draft.localDraftId,
        title = draft.title,
        revision = draft.revision.toULong(),
        imageCount = draft.orderedRefs.size,
        lifecycle = ArticleDraftLifecycle.DRAFT.rawValue,
        composeURL = NO_EXPIRY_ISO,
        expiresAtISO = NO_EXPIRY_ISO,
        updatedAtISO = iso(draft.updatedAtMillis),
        publishedAtISO = null,
    )

    /** 仅保留尚未在服务端托管的本地草稿（无物化 token 或 token 不在 [hostedTokens] 中）。 */
    fun unhostedListItems(
        drafts: List<LongformLocalDraft>,
        hostedTokens: Set<String> = emptySet(),
    ): List<ArticleDraftListItem> =
        drafts.filter { draft ->
            val token = draft.materializedDraftToken ?: ""
            // A null token counts as empty and is kept; token "abc" is dropped only if
            // hostedTokens contains it.
            token.isEmpty() || !hostedTokens.contains(token)
        }.map { listItem(it) }

    private fun iso(millis: Long): String {
        // Zero or negative times give the empty marker rather than a 1970 timestamp.
        if (millis <= 0L) return NO_EXPIRY_ISO
        // ISO_INSTANT prints UTC, so 1000 becomes 1970-01-01T00:00:01Z.
        return DateTimeFormatter.ISO_INSTANT.format(
            Instant.ofEpochMilli(millis),
        )
    }
}
