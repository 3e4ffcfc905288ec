package com.sysatra.feature.socialpublish.domain

/** 长文草稿预览快照。 */
data class LongformDraftPreviewSnapshot(
    val title: String,
    val blocks: List<ArticleBlock>,
    val imagePool: List<ArticleImageAsset>,
    val preset: String,
    val draftToken: String?,
    val placeName: String? = null,
)
