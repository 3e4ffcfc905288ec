/*
 * Condenses a memory timeline into the narrative-stage summary, with events and city chapters
 * scoped to the selected years through MemoirYearScope. build counts photos and visits over the
 * visible events. It asks makeUnits for a recency-capped, chronologically ordered city list. It
 * also asks allocateIllustrations for at most MAX_ILLUSTRATION_REFS refs, which filters the cities
 * and hands their photo lists to allocate and roundRobin.
 */
package com.sysatra.feature.socialpublish.memoir.domain

/**
 * Builds a compact summary for the narrative stage: aggregate numbers, a
 * bounded list of city units and a bounded list of illustration photo refs.
 */
object MemoirNarrativeSummaryBuilder {
    /**
     * Caps the city units; when exceeded, the chapters whose last visit is oldest are dropped
     * first.
     */
    private const val MAX_UNITS = 60
    private const val MAX_ILLUSTRATION_REFS = 12

    fun build(timeline: MemoryTimeline, selectedYears: Set<Int>? = null): MemoirNarrativeSummary {
        val visibleEvents = MemoirYearScope.visibleEvents(
            from = timeline,
            selectedYears = selectedYears,
        )
        val photoRefs = emptyList<MemoirScreenshotMaterial>()

        return MemoirNarrativeSummary(
            units = makeUnits(timeline, selectedYears),
            photoRefs = photoRefs,
            photoCount = visibleEvents.sumOf { it.photoRefs.size },
            visitCount = visibleEvents.size,
            rejectedCount = 0,
            yearSpan = yearSpan(visibleEvents),
            illustrationPhotoRefs = allocateIllustrations(timeline, selectedYears),
        )
    }

    private fun makeUnits(
        timeline: MemoryTimeline,
        selectedYears: Set<Int>?,
    ): List<MemoirNarrativeUnit> = MemoirYearScope.chapters(
        from = timeline,
        selectedYears = selectedYears,
    )
        .sortedByDescending { it.lastVisitMillis }
        .take(MAX_UNITS)
        .sortedBy { it.firstVisitMillis }
        .map { chapter ->
            MemoirNarrativeUnit(
                cityKey = chapter.cityKey,
                cityName = chapter.cityName,
                visitCount = chapter.visitCount,
                years = chapter.years,
                totalPhotoCount = chapter.totalPhotoCount,
                firstVisitMillis = chapter.firstVisitMillis,
                lastVisitMillis = chapter.lastVisitMillis,
            )
        }

    /**
     * Picks representative photos for the illustration grid.
     *
     * Only cities that are not hidden and have at least one visit outside the
     * hidden periods and inside the selected years are used. Cities are taken in
     * chronological order; if their photos exceed the budget, photos are drawn
     * round-robin across cities.
     */
    private fun allocateIllustrations(
        timeline: MemoryTimeline,
        selectedYears: Set<Int>?,
    ): List<String> {
        // One qualifying visit is enough, and then the city's whole representativePhotoRefs list
        // is offered, even if its other visits are hidden or out of scope.
        val eligibleCities = timeline.byCity
            .filterNot { it.hiddenByUser }
            .filter { city ->
                city.visits.any { visit ->
                    !overlapsHiddenPeriod(visit, timeline.hiddenPeriods) &&
                        isInScope(visit.startDateMillis, selectedYears)
                }
            }
            .sortedBy { it.firstVisitMillis }
        return allocate(
            eligibleCities.map { it.representativePhotoRefs },
            MAX_ILLUSTRATION_REFS,
        )
    }

    private fun allocate(lists: List<List<String>>, budget: Int): List<String> {
        val total = lists.sumOf { it.size }
        // Under budget the lists are concatenated as they are, so a ref shared by two cities
        // appears twice; only roundRobin removes duplicates.
        if (total <= budget) {
            return lists.flatten()
        }
        return roundRobin(lists, budget)
    }

    private fun roundRobin(lists: List<List<String>>, budget: Int): List<String> {
        if (budget <= 0 || lists.isEmpty()) {
            return emptyList()
        }
        val out = ArrayList<String>()
        val cursors = IntArray(lists.size)
        // Each pass takes the next ref from every city in order; for example, [a,b,c],[d],[e,f]
        // with budget 4 yields a,d,e,b.
        while (out.size < budget) {
            var progressed = false
            for (city in lists.indices) {
                if (out.size >= budget) break
                val idx = cursors[city]
                if (idx < lists[city].size) {
                    val ref = lists[city][idx]
                    // The cursor advances even when the ref is a duplicate, so a repeated ref uses
                    // up that city's turn without adding output.
                    cursors[city] = idx + 1
                    progressed = true
                    if (ref !in out) {
                        out += ref
                    }
                }
            }
            // Stops once every list is exhausted; skipped duplicates can leave out short of
            // budget, and without this check the loop would never end.
            if (!progressed) break
        }
        return out
    }

    private fun yearSpan(events: List<MemoryEvent>): String {
        val years = events.map { MemoirYearScope.yearOf(it.startDateMillis) }
        val min = years.minOrNull() ?: return ""
        val max = years.maxOrNull() ?: return ""
        // Years 2019 and 2021 give "2019-2021", a single year gives "2021", and no events give an
        // empty string.
        return if (min == max) "$min" else "$min-$max"
    }

    private fun overlapsHiddenPeriod(
        event: MemoryEvent,
        hiddenPeriods: List<MemoryHiddenPeriod>,
    ): Boolean {
        if (hiddenPeriods.isEmpty()) return false
        // Strict bounds mean a visit that ends exactly when a period starts does not overlap it.
        return hiddenPeriods.any { period ->
            event.startDateMillis < period.endDateMillis &&
                event.endDateMillis > period.startDateMillis
        }
    }

    private fun isInScope(millis: Long, selectedYears: Set<Int>?): Boolean {
        // Only the year of the visit's start date is checked, and a null selectedYears admits
        // every year.
        if (selectedYears == null) return true
        return MemoirYearScope.yearOf(millis) in selectedYears
    }
}
