/*
 * Turns selectSuggestion into a callback that passes the suggestion text through unchanged.
 */
package com.sysatra.feature.timeline

class SelectSuggestionCallbackAction(
    private val viewModel: TimelineSearchViewModel,
) : (String) -> Unit {
    override fun invoke(suggestion: String) {
        viewModel.selectSuggestion(suggestion)
    }
}
