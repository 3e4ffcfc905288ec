/*
 * Wraps toggleCompare on the view model as a no-argument function value.
 */
package com.sysatra.feature.digitization

private class ToggleCompareAction(private val viewModel: RestoreWorkbenchViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.toggleCompare()
    }
}
