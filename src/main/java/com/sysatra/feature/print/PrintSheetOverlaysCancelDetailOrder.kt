/*
 * Wraps viewModel.cancelDetailOrder as a no-argument callback that holds the view model.
 */
package com.sysatra.feature.print

private class PrintSheetOverlaysCancelDetailOrder(
    private val viewModel: PrintViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelDetailOrder()
    }
}
