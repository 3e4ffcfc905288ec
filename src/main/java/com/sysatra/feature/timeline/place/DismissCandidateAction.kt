/*
 * Adapts a string callback so each identifier it receives goes unchanged to the view model's
 * dismissCandidate.
 */
package com.sysatra.feature.timeline.place

internal class DismissCandidateAction(
    private val viewModel: PlaceRecognitionViewModel
) : (String) -> Unit {
    override fun invoke(identifier: String) {
        viewModel.dismissCandidate(identifier)
    }
}
