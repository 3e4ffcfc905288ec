/*
 * Function object that forwards a tapped candidate id to the view model's toggle.
 */
package com.sysatra.feature.albums

private class AlbumFindMoreToggle(
    private val viewModel: AlbumFindMoreViewModel,
) : (String) -> Unit {
    override fun invoke(candidateId: String) {
        viewModel.toggle(candidateId)
    }
}
