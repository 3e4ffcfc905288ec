package com.sysatra.feature.socialpublish.domain

/** 关键事实输入字段的元信息。 */
data class KeyFactFieldSpec(
    val id: String,
    val label: String,
    val placeholder: String,
    val maxChars: Int,
    val priority: KeyFactPriority,
)
