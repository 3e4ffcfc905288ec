/*
 * Function object that hands a no-argument call straight to the view model's deleteRecognition.
 */
package com.sysatra.feature.timeline.place

internal class DeleteRecognitionAction(
    private val viewModel: PlaceRecognitionViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteRecognition()
    }
}
