/*
 * Flattens both states' sections into ordered photo lists and compares them pairwise. Section
 * boundaries and all other photo fields are ignored, so the same photos split into different
 * sections still match.
 */
package com.sysatra.feature.timeline

/**
 * 判断两棵 section/photo 树的「网格形状」是否一致：扁平化逐项比较 photo id 与 burst/duplicate 连带。
 * 返回 `false` 表示不一致。
 */
fun TimelineUiState.matchesSceneMutationGrid(other: TimelineUiState): Boolean {
    val flatMine = buildList { sections.forEach { addAll(it.photos) } }
    val flatTheirs = buildList { other.sections.forEach { addAll(it.photos) } }
    // Differing counts fail here, because zip would silently drop the longer list's extra photos.
    if (flatMine.size != flatTheirs.size) return false
    for ((mine, theirs) in flatMine.zip(flatTheirs)) {
        if (mine.id != theirs.id ||
            mine.burstGroupId != theirs.burstGroupId ||
            mine.burstCountInGroup != theirs.burstCountInGroup ||
            mine.isBurstRepresentative != theirs.isBurstRepresentative ||
            mine.duplicateGroupId != theirs.duplicateGroupId ||
            mine.duplicateCountInGroup != theirs.duplicateCountInGroup ||
            mine.isDuplicateRepresentative != theirs.isDuplicateRepresentative
        ) {
            return false
        }
    }
    return true
}
