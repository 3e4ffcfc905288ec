/*
 * Wraps viewModel.backToOrderSheet as a no-argument callback that holds the view model.
 */
package com.sysatra.feature.print

private class PrintSheetOverlaysBackToOrderSheet(
    private val viewModel: PrintViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.backToOrderSheet()
    }
}
