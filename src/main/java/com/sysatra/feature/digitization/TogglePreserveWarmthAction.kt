/*
 * Forwards the given boolean to togglePreserveWarmth on the view model as a one-argument function
 * value.
 */
package com.sysatra.feature.digitization

private class TogglePreserveWarmthAction(private val viewModel: RestoreWorkbenchViewModel) :
    (Boolean) -> Unit {
    override fun invoke(preserve: Boolean) {
        viewModel.togglePreserveWarmth(preserve)
    }
}
