/*
 * Maps the current search level to navigation decisions. isResultsPage tells the results page from
 * the entry page. resultsOpenedAsRoot tells whether results were reached without the entry page
 * beneath them.
 */
package com.sysatra.feature.timeline

object TimelineSearchDiscoveryNavigationPolicy {
    fun defersLiveSearch(isResultsPage: Boolean): Boolean = !isResultsPage

    fun shouldPushNestedSearch(isResultsPage: Boolean): Boolean = !isResultsPage

    fun shouldPushOnTypedSubmit(isResultsPage: Boolean): Boolean = shouldPushNestedSearch(isResultsPage)

    fun backAction(
        isResultsPage: Boolean,
        resultsOpenedAsRoot: Boolean,
    ): TimelineSearchLevelAction = when {
        isResultsPage && !resultsOpenedAsRoot -> TimelineSearchLevelAction.PopToEntry
        else -> TimelineSearchLevelAction.LeaveSearch
    }

    /**
     * On the entry page, clearing keeps the user there. On a results page, it pops back to the
     * entry page, unless results are the root, in which case it leaves search entirely.
     */
    fun clearAction(
        isResultsPage: Boolean,
        resultsOpenedAsRoot: Boolean,
    ): TimelineSearchLevelAction = when {
        !isResultsPage -> TimelineSearchLevelAction.Stay
        !resultsOpenedAsRoot -> TimelineSearchLevelAction.PopToEntry
        else -> TimelineSearchLevelAction.LeaveSearch
    }
}
