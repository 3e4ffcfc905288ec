/*
 * Holds the state for resuming a longform draft: ordered references, their asset records, style,
 * topic, length targets, optional grouping session and starting credits.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle

data class LongformDraftResumeContext(
    val orderedRefs: List<String>,
    val records: List<LocalAssetEntity>,
    val articleStyle: LongformArticleStyle,
    val topic: String,
    val targetTextLength: Int,
    val targetPreset: String,
    val groupingSessionId: String? = null,
    val initialCreditsRemaining: Int = 0,
) {
    /**
     * Builds from a history payload, taking length and preset from its loaded draft; topic is set
     * empty, grouping session null and credits zero.
     */
    constructor(payload: LongformHistoryResumePayload) : this(
        orderedRefs = payload.orderedRefs,
        records = payload.records,
        articleStyle = payload.articleStyle,
        topic = "",
        targetTextLength = payload.loadedDraft.targetTextLength,
        targetPreset = payload.loadedDraft.targetPreset,
        groupingSessionId = null,
        initialCreditsRemaining = 0,
    )
}
