/*
 * Turns removeRecentQuery into a callback that passes the query string through unchanged.
 */
package com.sysatra.feature.timeline

class RemoveRecentQueryAction(
    private val viewModel: TimelineSearchViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.removeRecentQuery(query)
    }
}
