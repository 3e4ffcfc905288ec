/*
 * Wraps the view model's dismissMosaicExpandPrompt call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class DismissMosaicExpandPromptFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.dismissMosaicExpandPrompt()
}
