/*
 * Function object that forwards a list of ids unchanged to the view model's markExternalPrint.
 */
package com.sysatra.feature.timeline

class MarkExternalPrintAction(
    private val viewModel: TimelineViewModel,
) : (List<Long>) -> Unit {
    override fun invoke(ids: List<Long>) {
        viewModel.markExternalPrint(ids)
    }
}
