/*
 * Forwards an integer index to the view model's selectVersion as a one-argument function.
 */
package com.sysatra.feature.digitization

private class SelectVersionAction(private val viewModel: RestoreWorkbenchViewModel) :
    (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.selectVersion(index)
    }
}
