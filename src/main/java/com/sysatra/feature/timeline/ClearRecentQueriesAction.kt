/*
 * Turns the view model's clearRecentQueries into a callback that takes no arguments.
 */
package com.sysatra.feature.timeline

class ClearRecentQueriesAction(
    private val viewModel: TimelineSearchViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearRecentQueries()
    }
}
