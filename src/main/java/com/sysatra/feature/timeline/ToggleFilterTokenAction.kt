/*
 * Turns toggleFilterToken into a callback that passes a filter token through unchanged.
 */
package com.sysatra.feature.timeline

class ToggleFilterTokenAction(
    private val viewModel: TimelineSearchViewModel,
) : (TimelineSearchFilterToken) -> Unit {
    override fun invoke(token: TimelineSearchFilterToken) {
        viewModel.toggleFilterToken(token)
    }
}
