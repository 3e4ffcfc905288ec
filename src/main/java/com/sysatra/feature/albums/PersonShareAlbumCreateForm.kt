/*
 * Builds the rule, the co-occurrence threshold and the default title for a shared album of
 * selected people. Both makeRule and suggestedTitle trim the names and drop blank ones first, so
 * the clamp and the title work from the same cleaned list.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.SmartAlbumRule

/**
 * 人物分享相册创建表单：多人物 AND 规则 + 默认共现阈值 + 默认标题。
 *
 * 设计取向：
 * - 用 `keyword AND person.cooccurrence(min=N)` 组合表达「ta 们共同出现」。
 * - `minimumCooccurrence` 在已选 N 人下被 clamp 到 [1, N]。
 */
object PersonShareAlbumCreateForm {
    const val DEFAULT_MINIMUM_COOCCURRENCE_MULTI_PERSON = 2
    const val MINIMUM_COOCCURRENCE_SINGLE_PERSON = 1
    const val PERSON_NAME_TITLE_SEPARATOR = " - "

    /**
     * The threshold choices offered to the user; makeRule still clamps whatever value it receives.
     */
    val ALLOWED_COOCCURRENCE_THRESHOLDS = listOf(1, 2, 3)

    fun clampedMinimumCooccurrence(personCount: Int, requested: Int): Int {
        if (personCount <= 1) return MINIMUM_COOCCURRENCE_SINGLE_PERSON
        // For example, 3 people with a request of 5 gives 3, and a request of 0 gives 1. With one
        // person or none, the result is always 1.
        return requested.coerceAtLeast(MINIMUM_COOCCURRENCE_SINGLE_PERSON).coerceAtMost(personCount)
    }

    /**
     * Two or more people start at 2, so the photo must show at least a pair.
     */
    fun defaultMinimumCooccurrence(selectedPersonCount: Int): Int =
        if (selectedPersonCount <= 1) {
            MINIMUM_COOCCURRENCE_SINGLE_PERSON
        } else {
            DEFAULT_MINIMUM_COOCCURRENCE_MULTI_PERSON
        }

    /** 用 keyword(name) + person.cooccurrence(min) 组合规则；空名字返回 null。 */
    fun makeRule(
        selectedPersonNames: List<String>,
        minimumCooccurrence: Int,
    ): SmartAlbumRule? {
        val names = selectedPersonNames
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Returns null when all names are blank, so no rule exists without a person.
        if (names.isEmpty()) return null
        // The clamp uses the cleaned count, so blank entries do not raise the upper bound.
        val clampedMin = clampedMinimumCooccurrence(names.size, minimumCooccurrence)
        // Gives one keyword condition per name, followed by one co-occurrence condition, all
        // joined under allOf. For example, Ann and Bo with min 2 give three conditions.
        val conditions = names.map { name ->
            SmartAlbumRule.Condition(type = "keyword", equals = name)
        } + SmartAlbumRule.Condition(
            type = "person.cooccurrence",
            value = clampedMin,
        )
        return SmartAlbumRule(
            conditions = SmartAlbumRule.Conditions(allOf = conditions),
        )
    }

    /**
     * 默认标题：单人 = 名字；多人 = 各名字用 " - " 串联（按字典序稳定）。
     * 空选中返回空串。
     */
    fun suggestedTitle(selectedPersonNames: List<String>): String {
        val names = selectedPersonNames
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .sorted()
        if (names.isEmpty()) return ""
        if (names.size == 1) return names.first()
        return names.joinToString(PERSON_NAME_TITLE_SEPARATOR)
    }

    /** 当前标题是否仍等于自动建议标题（即尚未被用户自定义）。 */
    fun isStillAutoTitle(currentTitle: String, selectedPersonNames: List<String>): Boolean =
        currentTitle == suggestedTitle(selectedPersonNames)
}
