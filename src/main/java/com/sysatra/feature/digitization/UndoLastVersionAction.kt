/*
 * Wraps undoLastVersion on the view model as a no-argument function value.
 */
package com.sysatra.feature.digitization

private class UndoLastVersionAction(private val viewModel: RestoreWorkbenchViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.undoLastVersion()
    }
}
