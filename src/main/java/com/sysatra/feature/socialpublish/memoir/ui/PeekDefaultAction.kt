/*
 * Calls the view model's peek with null, and takes no inputs of its own.
 */
package com.sysatra.feature.socialpublish.memoir.ui

internal class PeekDefaultAction(
    private val viewModel: MemoryTimelineViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.peek(null)
}
