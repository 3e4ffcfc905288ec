/*
 * Adapts the view model's cancelRunning call into a no-argument function value.
 */
package com.sysatra.feature.digitization

private class CancelRunningAction(private val viewModel: RestoreWorkbenchViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.cancelRunning()
    }
}
