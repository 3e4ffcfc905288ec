package com.sysatra.feature.socialpublish.ui.questionnaire

/**
 * 句子选择网格中一格的展示模型。由 [key] 标识，并携带要显示的 [text]。
 */
data class SentencePickOption(
    val key: String,
    val text: String,
)
