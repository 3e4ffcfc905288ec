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
     * Only asset ids are known locally, so the URL is null and pixel sizes are 0.
     */
    fun imagePool(orderedRefs: List<String>): List<ArticleImageAsset> =
        orderedRefs.map { ref ->
            ArticleImageAsset(
                assetId = LongformArticleOrchestrator.assetIdForRef(ref),
                thumbnailURL = null,
                pixelWidth = 0,
                pixelHeight = 0,
            )
        }

    /**
     * Local drafts have no server save or expiry time, so epoch fields are 0 and GMT strings
     * empty.
     */
    fun response(draft: LongformLocalDraft): ArticleDraftResponse = ArticleDraftResponse(
        localDraftId = draft.localDraftId,
        title = draft.title,
        blocks = draft.blocks,
        images = imagePool(draft.orderedRefs),
        revision = draft.revision.toULong(),
        targetTextLength = draft.targetTextLength,
        targetPreset = draft.targetPreset,
        savedAtEpochMs = 0,
        expiresAtEpochMs = 0,
        lifecycle = ArticleDraftLifecycle.DRAFT.rawValue,
        gmtSavedAt = NO_EXPIRY_ISO,
        gmtExpiresAt = NO_EXPIRY_ISO,
        newExpiresAt = null,
        placeName = draft.placeName,
        null,
        null,
    )

    fun listItem(draft: LongformLocalDraft): ArticleDraftListItem = ArticleDraftListItem(
        localDraftId = draft.localDraftId,
        title = draft.title,
        revision = draft.revision.toULong(),
        imageCount = draft.orderedRefs.size,
        lifecycle = ArticleDraftLifecycle.DRAFT.rawValue,
        gmtSavedAt = NO_EXPIRY_ISO,
        gmtExpiresAt = NO_EXPIRY_ISO,
        newExpiresAt = iso(draft.updatedAtMillis),
        savedAtEpochMs = null,
        null,
    )

    /** 仅保留尚未在服务端托管的本地草稿（无物化 token 或 token 不在 [hostedTokens] 中）。 */
    fun unhostedListItems(
        drafts: List<LongformLocalDraft>,
        hostedTokens: Set<String> = emptySet(),
    ): List<ArticleDraftListItem> =
        drafts.filter { draft ->
            val token = draft.materializedDraftToken ?: ""
            // A draft with no token or an empty one is always kept; otherwise it is kept only if
            // its token is not hosted.
            token.isEmpty() || !hostedTokens.contains(token)
        }.map { listItem(it) }

    private fun iso(millis: Long): String {
        // Zero or negative millis yield the empty marker instead of the 1970 epoch.
        if (millis <= 0L) return NO_EXPIRY_ISO
        return DateTimeFormatter.ISO_INSTANT.format(
            Instant.ofEpochMilli(millis),
        )
    }
}
