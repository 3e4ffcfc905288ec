package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.KeyFactValue
import com.sysatra.feature.socialpublish.domain.LongformArticleStyle

/**
 * 长文入口表单的参数快照。
 */
data class LongformEntryFormSnapshot(
    val articleStyle: LongformArticleStyle,
    val topic: String,
    val targetTextLength: Int,
    val supplementaryValues: List<KeyFactValue>,
)
