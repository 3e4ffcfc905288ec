/*
 * Wraps clearError on the given view model as a no-argument function value.
 */
package com.sysatra.feature.digitization

private class ClearErrorAction(private val viewModel: RestoreWorkbenchViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
