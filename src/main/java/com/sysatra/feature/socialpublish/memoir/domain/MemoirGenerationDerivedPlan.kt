/*
 * Derives a memoir generation plan from an optional timeline and the user's choices.
 * MemoirGenerationPlan.plans supplies the chapter plans and the replenish pool, MemoirYearScope
 * supplies the years that have content, and refs is every chapter's refs joined in chapter order.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class MemoirGenerationDerivedPlan(
    val availableYears: List<Int>,
    val chapterPlans: List<MemoirChapterPlan>,
    val refs: List<String>,
    val replenishPool: List<String>,
) {
    companion object {
        val empty: MemoirGenerationDerivedPlan = MemoirGenerationDerivedPlan(
            availableYears = emptyList(),
            chapterPlans = emptyList(),
            refs = emptyList(),
            replenishPool = emptyList(),
        )

        fun make(
            timeline: MemoryTimeline?,
            selectedYears: Set<Int>,
            overrideByCity: Map<String, List<String>>,
            hiddenLocalIds: Set<String>,
            removedLocalIds: Set<String> = emptySet(),
            budget: Int,
        ): MemoirGenerationDerivedPlan {
            // A null timeline returns the shared empty plan, so callers get no years, chapters or
            // refs instead of an error.
            val timelineValue = timeline ?: return empty
            val plans = MemoirGenerationPlan.plans(
                timeline = timelineValue,
                selectedYears = selectedYears.takeIf { it.isNotEmpty() },
                overrideByCity = overrideByCity,
                hiddenLocalIds = hiddenLocalIds,
                removedLocalIds = removedLocalIds,
                budget = budget,
            )
            return MemoirGenerationDerivedPlan(
                availableYears = MemoirYearScope.yearsWithContent(timelineValue),
                chapterPlans = plans.chapterPlans,
                refs = plans.chapterPlans.flatMap { it.refs },
                replenishPool = plans.replenishPool,
            )
        }
    }
}
