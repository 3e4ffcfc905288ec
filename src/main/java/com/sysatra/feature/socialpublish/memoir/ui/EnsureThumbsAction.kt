/*
 * Forwards a list of references unchanged to the view model's thumbnail-ensuring call.
 */
package com.sysatra.feature.socialpublish.memoir.ui

internal class EnsureThumbsAction(
    private val viewModel: MemoryTimelineViewModel,
) : (List<String>) -> Unit {
    override fun invoke(refs: List<String>) = viewModel.ensureThumbs(refs)
}
