/*
 * Turns selectSuggestion into a callback that passes the suggestion string through unchanged.
 */
package com.sysatra.feature.timeline

class SelectSuggestionAction(
    private val viewModel: TimelineSearchViewModel,
) : (String) -> Unit {
    override fun invoke(suggestion: String) {
        viewModel.selectSuggestion(suggestion)
    }
}
