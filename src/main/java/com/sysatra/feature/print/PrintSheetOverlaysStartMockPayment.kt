/*
 * Wraps viewModel.startMockPayment as a no-argument callback that holds the view model.
 */
package com.sysatra.feature.print

private class PrintSheetOverlaysStartMockPayment(
    private val viewModel: PrintViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startMockPayment()
    }
}
