package com.sysatra.feature.socialpublish.service

/**
 * Picks unpublished photo groups from the recent window whose best aesthetic score
 * reaches the threshold and returns them as suggestions. Nothing is published here;
 * the result is only a suggestion.
 */
object AutoSuggestEngine {

    /**
     * Compared with the best member score of a group; only maxima strictly below it are dropped,
     * so 0.55 itself qualifies.
     */
    private const val DEFAULT_MIN_GROUP_AESTHETIC = 0.55
    private const val DEFAULT_WINDOW_DAYS = 7
    private const val DEFAULT_COOLDOWN_DAYS = 2

    /**
     * Candidates with a null or empty groupId are dropped before grouping and never appear in a
     * suggestion.
     */
    data class Candidate(
        val ref: String,
        val groupId: String?,
        val aestheticScore: Double,
        val daysAgo: Int
    )

    data class Suggestion(
        val groupId: String,
        val memberRefs: List<String>,
        val groupAesthetic: Double
    )

    fun suggest(
        candidates: List<Candidate>,
        publishedGroupIds: Set<String>,
        daysSinceLastSuggest: Int?,
        minGroupAesthetic: Double = DEFAULT_MIN_GROUP_AESTHETIC,
        windowDays: Int = DEFAULT_WINDOW_DAYS,
        cooldownDays: Int = DEFAULT_COOLDOWN_DAYS
    ): Suggestion? {
        /**
         * Null means no earlier suggestion, so the cooldown is skipped; with cooldown 2, values 0
         * and 1 return null while 2 proceeds.
         */
        if (daysSinceLastSuggest != null && daysSinceLastSuggest < cooldownDays) return null
        return rankedSuggestions(candidates, publishedGroupIds, minGroupAesthetic, windowDays).firstOrNull()
    }

    fun rankedSuggestions(
        candidates: List<Candidate>,
        publishedGroupIds: Set<String>,
        minGroupAesthetic: Double = DEFAULT_MIN_GROUP_AESTHETIC,
        windowDays: Int = DEFAULT_WINDOW_DAYS,
        limit: Int = 0
    ): List<Suggestion> {
        // The window is inclusive: with 7 days, a candidate 7 days old counts, one 8 days old does
        // not.
        val suggestions = candidates
            .filter { it.daysAgo <= windowDays }
            .filter { !it.groupId.isNullOrEmpty() }
            .groupBy { it.groupId!! }
            .filterKeys { it !in publishedGroupIds } // already published => no suggestion
            .mapNotNull { (groupId, members) ->
                val groupAesthetic = members.maxOf { it.aestheticScore }
                // Example: members scoring 0.4 and 0.6 give 0.6, so the whole group, including the
                // 0.4 member, is suggested.
                if (groupAesthetic < minGroupAesthetic) null
                else Suggestion(groupId, members.map { it.ref }, groupAesthetic)
            }
            .sortedWith(compareByDescending<Suggestion> { it.groupAesthetic }.thenBy { it.groupId })

        // A zero or negative limit returns every ranked suggestion; equal scores are ordered by
        // groupId ascending.
        return if (limit > 0) suggestions.take(limit) else suggestions
    }
}
