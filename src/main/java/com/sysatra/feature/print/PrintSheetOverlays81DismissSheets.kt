/*
 * Wraps viewModel.dismissSheets as a no-argument callback that holds the view model.
 */
package com.sysatra.feature.print

private class PrintSheetOverlays81DismissSheets(
    private val viewModel: PrintViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissSheets()
    }
}
