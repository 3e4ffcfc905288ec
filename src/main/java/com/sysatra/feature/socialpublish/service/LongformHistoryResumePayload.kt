/*
 * Groups one draft's list entry, the loaded draft, its local asset records and its ordered refs
 * with an optional preview snapshot, the article style and extra key-fact values.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.ArticleDraftListItem
import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle
import com.sysatra.feature.socialpublish.domain.LongformDraftPreviewSnapshot

/**
 * missingLocalPhotoCount is stored as given and is not checked against records or orderedRefs.
 * supplementaryValues defaults to empty, so callers may omit it.
 */
data class LongformHistoryResumePayload(
    val listItem: ArticleDraftListItem,
    val loadedDraft: ArticleDraftResponse,
    val records: List<LocalAssetEntity>,
    val orderedRefs: List<String>,
    val previewSnapshot: LongformDraftPreviewSnapshot?,
    val missingLocalPhotoCount: Int,
    val articleStyle: LongformArticleStyle,
    val supplementaryValues: List<KeyFactValue> = emptyList()
)
