/*
 * Forwards a peek request with its URI, flag, index and count unchanged to the view model.
 */
package com.sysatra.feature.socialpublish.memoir.ui

internal class PeekAction(
    private val viewModel: MemoryTimelineViewModel,
) : (String, Boolean, Int, Int) -> Unit {
    override fun invoke(uri: String, flag: Boolean, index: Int, count: Int) =
        viewModel.peek(uri, flag, index, count)
}
