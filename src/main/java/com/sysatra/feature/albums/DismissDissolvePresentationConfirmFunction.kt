/*
 * Wraps the view model's dismissDissolvePresentationConfirm call as a reusable no-argument
 * callback object.
 */
package com.sysatra.feature.albums

internal class DismissDissolvePresentationConfirmFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.dismissDissolvePresentationConfirm()
}
