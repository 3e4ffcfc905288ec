/*
 * Function object that takes one id and forwards it to the view model's markAsFolded.
 */
package com.sysatra.feature.timeline

class MarkAsFoldedAction(
    private val viewModel: TimelineViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.markAsFolded(id)
    }
}
