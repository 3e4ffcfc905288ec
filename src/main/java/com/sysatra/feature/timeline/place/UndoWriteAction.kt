/*
 * Function object that hands a no-argument call straight to the view model's undoWrite.
 */
package com.sysatra.feature.timeline.place

internal class UndoWriteAction(
    private val viewModel: PlaceRecognitionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.undoWrite()
    }
}
