/*
 * Passes a candidate id to the view model's single-candidate toggle, wrapped as a reusable lambda
 * object.
 */
package com.sysatra.feature.albums

internal class ToggleImportCandidateAction(
    private val viewModel: AlbumImportViewModel,
) : (String) -> Unit {
    override fun invoke(candidateId: String) = viewModel.toggleImportCandidate(candidateId)
}
