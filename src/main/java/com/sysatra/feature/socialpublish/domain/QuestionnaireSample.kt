package com.sysatra.feature.socialpublish.domain

import java.util.UUID

/**
 * 一句问卷文案样本。
 */
data class QuestionnaireSample(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val rating: Int? = null,
    val isEdited: Boolean = false,
)
