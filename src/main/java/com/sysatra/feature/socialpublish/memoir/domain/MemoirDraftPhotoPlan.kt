/*
 * Holds a memoir draft's photo budget, the default refs taken from chapter plans and a spare pool
 * for refills. make builds it from the timeline through MemoirGenerationPlan.plans, using the
 * capacity as the budget. replenish and refsAfterCapChange hand list updates to
 * MemoirGenerationPlan, and canReplenish checks whether a refill could add anything.
 */
package com.sysatra.feature.socialpublish.memoir.domain

internal data class MemoirDraftPhotoPlan(
    val capacity: Int,
    val defaultRefs: List<String>,
    val pool: List<String>,
    val chapterCount: Int,
) {
    fun replenish(
        currentRefs: List<String>,
        excludedRefs: Set<String>,
    ): List<String> = MemoirGenerationPlan.replenishedRefs(currentRefs, pool, excludedRefs, capacity)

    fun canReplenish(
        currentRefs: List<String>,
        excludedRefs: Set<String>,
    ): Boolean {
        // A refill needs spare room and a pool ref that is neither shown nor excluded. For
        // example, capacity 4, current [a,b], pool [a,c] and excluded {c} gives false.
        if (currentRefs.size >= capacity) return false
        val current = currentRefs.toSet()
        return pool.any { it !in current && it !in excludedRefs }
    }

    companion object {
        fun make(
            timeline: MemoryTimeline?,
            scopeYears: Set<Int>,
            capacity: Int,
            overrideByCity: Map<String, List<String>> = emptyMap(),
            hiddenLocalIds: Set<String> = emptySet(),
        ): MemoirDraftPhotoPlan? {
            timeline ?: return null
            val plans =
                MemoirGenerationPlan.plans(
                    timeline = timeline,
                    selectedYears = scopeYears.takeIf { it.isNotEmpty() },
                    overrideByCity = overrideByCity,
                    hiddenLocalIds = hiddenLocalIds,
                    budget = capacity,
                )
            return MemoirDraftPhotoPlan(
                capacity = capacity,
                defaultRefs = plans.chapterPlans.flatMap { it.refs },
                pool = plans.replenishPool,
                chapterCount = plans.chapterPlans.size,
            )
        }

        fun refsAfterCapChange(
            currentRefs: List<String>,
            excludedRefs: Set<String>,
            from: MemoirDraftPhotoPlan,
            to: MemoirDraftPhotoPlan,
        ): List<String> {
            // Excluded refs are filtered out of the new defaults, so a cap change does not bring
            // them back; the old plan's defaults are passed unfiltered.
            val defaults = to.defaultRefs.filter { it !in excludedRefs }
            return MemoirGenerationPlan.expandedRefs(currentRefs, from.defaultRefs, defaults, to.capacity)
        }
    }
}
