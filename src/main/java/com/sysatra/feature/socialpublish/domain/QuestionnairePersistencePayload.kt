package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

/**
 * 问卷持久化载荷：问卷选择 + 自定义原话。
 */
@Serializable
data class QuestionnairePersistencePayload(
    val selections: QuestionnaireSelections = QuestionnaireSelections(),
    val customAnswers: Map<String, String> = emptyMap(),
)
