/*
 * Wraps the view model's confirmMosaicExpandPrompt call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ConfirmMosaicExpandPromptFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.confirmMosaicExpandPrompt()
}
