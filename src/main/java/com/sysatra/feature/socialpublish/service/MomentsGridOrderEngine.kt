/*
 * Decides the order in which a Moments photo set's image refs are laid out. orderedRefs dispatches
 * on count: empty and single inputs pass straight through, exactly nine go to the 3×3 grid path,
 * and any other count goes to the compact path. Both paths pick the hero through pickHeroIndex and
 * heroScore, then rank the rest by aestheticScore descending with ref as tie-break. They differ
 * only in where the hero lands.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.LayoutDecisionInput
import com.sysatra.feature.socialpublish.domain.LayoutDecisionSpec
import com.sysatra.feature.socialpublish.domain.SubjectClass

/**
 * 朋友圈图集入图顺序：九宫格时主角放中心格（下标 4），其余按 `aestheticScore` 降序、同分按 ref
 * 依 `MOMENTS_GRID_FILL_SLOT_ORDER` 填充槽位。
 * 非九宫格（2–8 图）时主角固定放首位，其余同样排序后依次跟随。
 */
object MomentsGridOrderEngine {

    fun orderedRefs(inputs: List<LayoutDecisionInput>): List<String> {
        if (inputs.isEmpty()) return emptyList()
        val hero = inputs.first()
        // A single image is returned without any scoring.
        if (inputs.size == 1) return listOf(hero.ref)
        if (inputs.size == 9) return orderFullGrid(inputs)
        // Counts above nine also take this path.
        return orderCompactGrid(inputs)
    }

    private fun orderFullGrid(inputs: List<LayoutDecisionInput>): List<String> {
        val heroIdx = pickHeroIndex(inputs)
        val grid = arrayOfNulls<String>(9)
        // Cell 4 is the centre of the 3×3 grid.
        grid[4] = inputs[heroIdx].ref
        val remainingInputs = inputs.filterIndexed { idx, _ -> idx != heroIdx }
        val ranked = remainingInputs.sortedWith(compareByDescending<LayoutDecisionInput> { it.features.aestheticScore }.thenBy { it.ref })
        var rankIdx = 0
        // The spec's slot order decides which cells the ranked images reach first. The centre is
        // skipped because the hero already holds it.
        for (slot in LayoutDecisionSpec.MOMENTS_GRID_FILL_SLOT_ORDER) {
            if (slot.toInt() == 4) continue
            if (rankIdx >= ranked.size) break
            grid[slot.toInt()] = ranked[rankIdx].ref
            rankIdx++
        }
        // The result lists refs by cell index 0–8, not by rank, so the hero sits fifth when cells
        // 0–3 are filled. Cells never filled are dropped.
        return grid.filterNotNull()
    }

    private fun orderCompactGrid(inputs: List<LayoutDecisionInput>): List<String> {
        val heroIdx = pickHeroIndex(inputs)
        val hero = inputs[heroIdx]
        // Swapping the hero into index 0 and then dropping that index removes exactly the hero
        // from the rest, wherever it started.
        val rest = inputs.toMutableList()
        if (heroIdx != 0) {
            val tmp = rest[heroIdx]
            rest[heroIdx] = rest[0]
            rest[0] = tmp
        }
        val tail = rest.drop(1).sortedWith(compareByDescending<LayoutDecisionInput> { it.features.aestheticScore }.thenBy { it.ref })
        return listOf(hero.ref) + tail.map { it.ref }
    }

    /** 返回主角分最高的下标；同分时取 ref 较小者。 */
    fun pickHeroIndex(inputs: List<LayoutDecisionInput>): Int {
        var bestIdx = 0
        // Starting below any finite score lets the first input set the initial best; an empty list
        // yields 0.
        var bestScore = Double.NEGATIVE_INFINITY
        inputs.forEachIndexed { idx, input ->
            val score = heroScore(input)
            // Equal scores go to the ref that is smaller by String comparison.
            if (score > bestScore || (score == bestScore && input.ref < inputs[bestIdx].ref)) {
                bestIdx = idx
                bestScore = score
            }
        }
        return bestIdx
    }

    private fun heroScore(input: LayoutDecisionInput): Double {
        var score = 0.0
        if (input.hasPrimarySubject) score += 10.0
        when (input.features.subjectAffinity) {
            SubjectClass.PEOPLE -> score += 5.0
            SubjectClass.PET -> score += 3.0
            else -> Unit
        }
        // Example: an image with a primary subject, PET affinity and aestheticScore 0.8 scores 10
        // + 3 + 1.6 = 14.6. That beats a PEOPLE image with no primary subject at 0.9, which scores
        // 5 + 1.8 = 6.8.
        score += input.features.aestheticScore * 2.0
        return score
    }
}
