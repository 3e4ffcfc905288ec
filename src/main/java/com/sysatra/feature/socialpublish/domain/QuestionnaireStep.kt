package com.sysatra.feature.socialpublish.domain

/**
 * 问卷 7 步：
 * 位置 → 风格 → A/B → 作者 → 预览 → 命名。
 */
enum class QuestionnaireStep {
    POSITION,
    STYLE,
    VOICE_A,
    VOICE_B,
    AUTHOR,
    PREVIEW,
    NAMING,
    ;

    /**
     * Equals declaration order, so reordering entries changes indices and navigation.
     */
    val index: Int get() = ordinal

    /**
     * Null after NAMING; prev is null before POSITION.
     */
    val next: QuestionnaireStep? get() = entries.getOrNull(ordinal + 1)

    val prev: QuestionnaireStep? get() = entries.getOrNull(ordinal - 1)
}
