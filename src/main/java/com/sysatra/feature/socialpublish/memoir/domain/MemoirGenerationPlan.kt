/*
 * Picks photo references for a memoir: a default set drawn from city clusters, per-chapter plans
 * that share one photo budget, and larger pools for refilling chapters afterwards. plans() runs
 * the main path. It merges hidden and removed ids into one exclusion set, builds ordered
 * candidates per chapter with makeCandidates, spreads the budget with allocate, and interleaves
 * expanded per-chapter pools with balancedOrder. replenishedRefs and expandedRefs later use such a
 * pool to top a chapter's current refs back up to a cap. Every selection drops duplicates and
 * keeps the first occurrence.
 */
package com.sysatra.feature.socialpublish.memoir.domain

object MemoirGenerationPlan {
    fun defaultRefs(
        clusters: List<MemoryCityCluster>,
        overrideByCity: Map<String, List<String>>,
        hiddenLocalIds: Set<String>,
    ): List<String> {
        val out = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        // Clusters the user has not hidden are visited earliest first, and at most 12 refs are
        // collected across all of them.
        for (cluster in clusters.filterNot { it.hiddenByUser }.sortedBy { it.firstVisitMillis }) {
            if (out.size >= 12) break
            // If every resolved ref is hidden, the cluster's cached representative refs (minus
            // hidden ones) are used instead, so a cluster is not silently skipped.
            val refs = CityRepresentativeResolver.resolvedRefs(cluster, overrideByCity)
                .filterNot(hiddenLocalIds::contains)
                .ifEmpty { cluster.representativePhotoRefs.filterNot(hiddenLocalIds::contains) }
            for (ref in refs) {
                if (out.size >= 12) break
                // A ref already taken from an earlier cluster makes seen.add return false, so it
                // is skipped and does not count toward the 12.
                if (seen.add(ref)) out += ref
            }
        }
        return out
    }

    fun chapterPlans(
        timeline: MemoryTimeline,
        selectedYears: Set<Int>? = null,
        overrideByCity: Map<String, List<String>> = emptyMap(),
        hiddenLocalIds: Set<String> = emptySet(),
        removedLocalIds: Set<String> = emptySet(),
        budget: Int = 12,
    ): List<MemoirChapterPlan> =
        plans(
            timeline = timeline,
            selectedYears = selectedYears,
            overrideByCity = overrideByCity,
            hiddenLocalIds = hiddenLocalIds,
            removedLocalIds = removedLocalIds,
            budget = budget,
        ).chapterPlans

    fun plans(
        timeline: MemoryTimeline,
        selectedYears: Set<Int>? = null,
        overrideByCity: Map<String, List<String>> = emptyMap(),
        hiddenLocalIds: Set<String> = emptySet(),
        removedLocalIds: Set<String> = emptySet(),
        budget: Int = 12,
    ): MemoirGenerationPlans {
        if (budget <= 0) return MemoirGenerationPlans.empty
        // Hidden and removed ids are handled the same way from here on: neither can appear in
        // plans or pools.
        val excluded = hiddenLocalIds + removedLocalIds
        val entries = chapterCandidateEntries(timeline, selectedYears, overrideByCity, excluded)
        val chapterPlans = allocate(entries, budget)
        // The pools come from the same chapters but add expanded candidates, so they usually hold
        // more refs than the allocated plans.
        val replenishPools = replenishChapterPools(timeline, selectedYears, overrideByCity, excluded)
        return MemoirGenerationPlans(chapterPlans, balancedOrder(replenishPools))
    }

    fun replenishPool(
        timeline: MemoryTimeline,
        selectedYears: Set<Int>? = null,
        overrideByCity: Map<String, List<String>> = emptyMap(),
        hiddenLocalIds: Set<String> = emptySet(),
        removedLocalIds: Set<String> = emptySet(),
    ): List<String> =
        balancedOrder(
            replenishChapterPools(
                timeline = timeline,
                selectedYears = selectedYears,
                overrideByCity = overrideByCity,
                excluded = hiddenLocalIds + removedLocalIds,
            ),
        )

    fun replenishedRefs(
        currentRefs: List<String>,
        pool: List<String>,
        removedLocalIds: Set<String>,
        cap: Int,
    ): List<String> {
        if (cap <= 0) return emptyList()
        // currentRefs keep their order and are never dropped here except by the final take.
        // Example: current [a,b], pool [b,c,d], removed {c}, cap 3 gives [a,b,d].
        val out = currentRefs.toMutableList()
        val seen = currentRefs.toMutableSet()
        for (ref in pool) {
            if (out.size >= cap) break
            if (ref in removedLocalIds || ref in seen) continue
            out += ref
            seen += ref
        }
        // take(cap) also trims currentRefs that were already longer than cap.
        return out.take(cap)
    }

    /** 未手改时整组换新；手改时按新计划补齐，跳过用户已删掉的旧项。 */
    fun expandedRefs(
        currentRefs: List<String>,
        oldPlanRefs: List<String>,
        newPlanRefs: List<String>,
        cap: Int,
    ): List<String> {
        if (cap <= 0) return emptyList()
        if (currentRefs == oldPlanRefs) return newPlanRefs.take(cap)
        // Refs that were in the old plan but are gone from the current list count as user
        // deletions, so the new plan cannot bring them back. Example: old [a,b,c], current [a,c]
        // gives removed {b}.
        val removed = oldPlanRefs.toSet() - currentRefs.toSet()
        return replenishedRefs(currentRefs, newPlanRefs, removed, cap)
    }

    /**
     * Round-robin by depth: index 0 of every pool, then index 1, and so on. Example: pools [a,b],
     * [c], [d,e,f] give a,c,d,b,e,f. A ref repeated across pools keeps only its first slot. The
     * loop ends once no pool has an item at the current depth.
     */
    fun balancedOrder(pools: List<List<String>>): List<String> {
        val out = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        var depth = 0
        while (true) {
            var pushed = false
            for (pool in pools) {
                if (depth < pool.size) {
                    pushed = true
                    pool[depth].takeIf(seen::add)?.let(out::add)
                }
            }
            if (!pushed) break
            depth++
        }
        return out
    }

    fun expandedReplenishCandidates(
        curated: List<String>,
        chapter: MemoirYearScope.CityChapter,
        excluded: Set<String>,
    ): List<String> {
        val curatedSet = curated.toMutableSet()
        // Meal refs are gathered from all visits, so a ref counts as a meal even if a different
        // visit listed it as a meal.
        val mealRefs = chapter.visits.flatMap { it.mealRefs.orEmpty() }.toSet()
        val generalExtra = mutableListOf<String>()
        val mealExtra = mutableListOf<String>()
        chapter.visits.forEach { visit ->
            visit.photoRefs.forEach { ref ->
                if (ref in excluded || !curatedSet.add(ref)) return@forEach
                // Only refs that mediaByRef marks as video are dropped; a ref with no media entry
                // is kept as a photo.
                if (visit.mediaByRef?.get(ref)?.isVideo == true) return@forEach
                if (ref in mealRefs) mealExtra += ref else generalExtra += ref
            }
        }
        return curated + generalExtra + mealExtra
    }

    fun chapterCandidateEntries(
        timeline: MemoryTimeline,
        selectedYears: Set<Int>? = null,
        overrideByCity: Map<String, List<String>> = emptyMap(),
        hiddenLocalIds: Set<String> = emptySet(),
    ): List<Pair<MemoirYearScope.CityChapter, List<String>>> =
        MemoirYearScope.chapters(timeline, selectedYears = selectedYears)
            .mapNotNull { chapter ->
                makeCandidates(chapter, timeline.byCity, overrideByCity, hiddenLocalIds)?.let { chapter to it }
            }

    fun allocate(
        chapters: List<Pair<MemoirYearScope.CityChapter, List<String>>>,
        budget: Int,
    ): List<MemoirChapterPlan> {
        if (chapters.isEmpty() || budget <= 0) return emptyList()
        // When there are more chapters than budget, budget chapters are sampled evenly across the
        // list and each gets only its top candidate.
        if (chapters.size > budget) {
            val sampled = evenlySampled(chapters, budget)
            return sampled.map { (chapter, candidates) ->
                chapter.toPlan(candidates = candidates, refs = listOf(candidates.first()))
            }
        }

        // Otherwise each chapter first gets its top candidate, and the rest of the budget is dealt
        // by depth. Example: budget 5, candidate counts 3,1,2: after the first pass 2 remain;
        // depth 1 gives one each to chapters 0 and 2.
        val out = chapters.map { mutableListOf(it.second.first()) }
        var remaining = budget - chapters.size
        var depth = 1
        while (remaining > 0) {
            var pushed = false
            chapters.indices.forEach { index ->
                if (remaining <= 0) return@forEach
                val candidates = chapters[index].second
                if (depth < candidates.size) {
                    out[index] += candidates[depth]
                    remaining--
                    pushed = true
                }
            }
            // Once every candidate list is used up, the leftover budget stays unspent.
            if (!pushed) break
            depth++
        }
        return chapters.mapIndexed { index, (chapter, candidates) ->
            chapter.toPlan(candidates = candidates, refs = out[index])
        }
    }

    private fun replenishChapterPools(
        timeline: MemoryTimeline,
        selectedYears: Set<Int>?,
        overrideByCity: Map<String, List<String>>,
        excluded: Set<String>,
    ): List<List<String>> =
        MemoirYearScope.chapters(timeline, selectedYears = selectedYears).mapNotNull { chapter ->
            // curated 是城市代表候选；expanded 再按原顺序补上其余非视频照片，餐饮置后。
            val curated = makeCandidates(chapter, timeline.byCity, overrideByCity, excluded).orEmpty()
            // A chapter can have empty curated refs yet non-empty expanded ones; only a fully
            // empty result is dropped.
            expandedReplenishCandidates(curated, chapter, excluded).takeIf { it.isNotEmpty() }
        }

    private fun makeCandidates(
        chapter: MemoirYearScope.CityChapter,
        clusters: List<MemoryCityCluster>,
        overrideByCity: Map<String, List<String>>,
        hiddenLocalIds: Set<String>,
    ): List<String>? {
        // Manual and cached refs must belong to this chapter's photos. Visit cover refs are not
        // checked against assetIds.
        val assetIds = chapter.photoRefs.toSet()
        val visibleManual = overrideByCity[chapter.cityKey].orEmpty()
            .filterNot(hiddenLocalIds::contains)
            .filter(assetIds::contains)
        val visibleCache = clusters.firstOrNull { it.cityKey == chapter.cityKey }
            ?.representativePhotoRefs
            .orEmpty()
            .filterNot(hiddenLocalIds::contains)
            .filter(assetIds::contains)
        val cover = chapter.visits
            .map { it.representativePhotoRef }
            .filterNot(hiddenLocalIds::contains)
        val meals = chapter.visits.flatMap { it.mealRefs.orEmpty() }.toSet()
        val seen = mutableSetOf<String>()
        // Order is manual overrides first (meal or not), then non-meal cache/cover refs, then meal
        // ones. seen keeps each ref once across all three groups.
        val curated = visibleManual
            .filter(seen::add)
            .let { manualFirst ->
                val rest = (visibleCache + cover).filter(seen::add)
                manualFirst + rest.filterNot(meals::contains) + rest.filter(meals::contains)
            }
        return curated.takeIf { it.isNotEmpty() }
    }

    private fun MemoirYearScope.CityChapter.toPlan(
        candidates: List<String>,
        refs: List<String>,
    ): MemoirChapterPlan =
        MemoirChapterPlan(
            cityKey,
            cityName,
            years,
            firstVisitMillis,
            lastVisitMillis,
            candidates,
            refs,
        )

    /**
     * Indices are i*step, truncated. Example: 10 items, count 4: step 3.0, positions 0,3,6,9. The
     * first and last items are always included.
     */
    private fun <T> evenlySampled(items: List<T>, count: Int): List<T> {
        if (items.size <= count) return items
        if (count <= 1) return listOf(items.first())
        // 用 0..lastIndex、(index*step) 直接 truncate（不 round），
        // 再经 sortedSet 排序并去重。
        val lastIndex = items.lastIndex
        val step = lastIndex.toDouble() / (count - 1)
        val positions = (0 until count)
            .map { (it * step).toInt() }
            .toSortedSet()
        return positions.map { items[it] }
    }
}
