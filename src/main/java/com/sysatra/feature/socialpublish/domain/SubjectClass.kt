/*
 * Fixed set of six subject categories, each paired with its Chinese display label.
 */
package com.sysatra.feature.socialpublish.domain

// 1 词题材分类；displayCN 为中文展示名。
enum class SubjectClass(val displayCN: String) {
    PEOPLE("人物"),
    SCENERY("风景"),
    FOOD("美食"),
    PET("宠物"),
    OBJECT("物品"),
    OTHER("日常"),
}
