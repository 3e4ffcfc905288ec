/*
 * Immutable UI state for a collaborative album entry screen, updated through copy. Besides the
 * album id, title and photo count, it holds a topic, a template defaulting to generic, a target
 * length, a preset defaulting to douban, run and notice flags, and the pending draft with its
 * variants.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.ArticleDraftResponse
import com.sysatra.feature.socialpublish.domain.LongformGenerateVariant
import com.sysatra.feature.socialpublish.domain.LongformNotice

data class LongformCollabEntryUiState(
    val albumId: String = "",
    val albumTitle: String = "",
    val photoCount: Int = 0,
    val topic: String = "",
    val template: String = "generic",
    val targetTextLength: Int = 1500,
    val targetPreset: String = "douban",
    val isRunning: Boolean = false,
    val progressNotice: LongformNotice? = null,
    val errorNotice: LongformNotice? = null,
    val variants: List<LongformGenerateVariant> = emptyList(),
    val pendingDraft: ArticleDraftResponse? = null,
    val showVariantPicker: Boolean = false,
)
