/*
 * Wraps the view model's confirmDissolvePresentationGroup call as a reusable no-argument callback
 * object.
 */
package com.sysatra.feature.albums

internal class ConfirmDissolvePresentationGroupFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.confirmDissolvePresentationGroup()
}
