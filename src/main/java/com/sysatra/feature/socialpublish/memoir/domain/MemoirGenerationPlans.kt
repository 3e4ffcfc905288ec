/*
 * Pairs a list of chapter plans with a string replenish pool; the shared empty value holds
 * neither.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class MemoirGenerationPlans(
    val chapterPlans: List<MemoirChapterPlan>,
    val replenishPool: List<String>,
) {
    companion object {
        val empty = MemoirGenerationPlans(chapterPlans = emptyList(), replenishPool = emptyList())
    }
}
