/*
 * Wraps viewModel.viewPlacedOrderProgress as a no-argument callback that holds the view model.
 */
package com.sysatra.feature.print

private class PrintSheetOverlaysViewPlacedOrderProgress(
    private val viewModel: PrintViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.viewPlacedOrderProgress()
    }
}
