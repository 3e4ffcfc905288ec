/*
 * Holds a locally kept longform article draft: title, content blocks, ordered reference strings,
 * target length and preset, plus revision and timestamps, serializable through
 * kotlinx.serialization.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

/**
 * Only localDraftId is required; when decoding, any other field missing from the input takes its
 * default value.
 */
@Serializable
data class LongformLocalDraft(
    val localDraftId: String,
    val title: String = "",
    val blocks: List<ArticleBlock> = emptyList(),
    val orderedRefs: List<String> = emptyList(),
    val targetTextLength: Int = 1500,
    val targetPreset: String = "douban",
    val topic: String = "",
    val revision: Long = 0,
    val materializedDraftToken: String? = null,
    val placeName: String? = null,
    val createdAtMillis: Long = 0,
    val updatedAtMillis: Long = 0,
)
