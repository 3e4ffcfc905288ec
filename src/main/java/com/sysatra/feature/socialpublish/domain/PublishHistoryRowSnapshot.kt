/*
 * Holds one immutable row of the publish history list: display text, sort and header timestamps,
 * and payment fields, plus a nullable short-post session id and a nullable longform item.
 */
package com.sysatra.feature.socialpublish.domain

/** 发布页「草稿 / 已生成」列表项（短贴与长文块同表展示）。 */
data class PublishHistoryRowSnapshot(
    val id: String,
    val kind: Kind,
    val platform: SocialPlatform?,
    val previewChannel: DraftPreviewChannel?,
    val photoCount: Int,
    val generationBatchCount: Int = 0,
    val titlePreview: String,
    val subtitle: String,
    val headerDateMillis: Long?,
    val sortDateMillis: Long,
    val isCurrent: Boolean,
    val isPaid: Boolean = false,
    val creditsPaid: Int = 0,
    val shortPostSessionId: String?,
    val longformItem: ArticleDraftListItem?,
    val genre: ArticleDraftGenre = ArticleDraftGenre.LONGFORM,
) {
    /**
     * Tells short-post rows apart from longform rows, which share the same list.
     */
    enum class Kind {
        SHORT_POST,
        LONGFORM,
    }
}
