/*
 * Adapts a string callback so each identifier it receives goes unchanged to the view model's
 * selectCandidate.
 */
package com.sysatra.feature.timeline.place

internal class SelectCandidateAction(
    private val viewModel: PlaceRecognitionViewModel
) : (String) -> Unit {
    override fun invoke(identifier: String) {
        viewModel.selectCandidate(identifier)
    }
}
