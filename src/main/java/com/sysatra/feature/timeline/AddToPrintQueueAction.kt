/*
 * Function object that forwards a list of ids unchanged to the view model's addToPrintQueue.
 */
package com.sysatra.feature.timeline

class AddToPrintQueueAction(
    private val viewModel: TimelineViewModel,
) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        viewModel.addToPrintQueue(ids)
    }
}
