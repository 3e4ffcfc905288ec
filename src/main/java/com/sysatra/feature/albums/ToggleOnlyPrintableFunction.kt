/*
 * Wraps the view model's toggleOnlyPrintable call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ToggleOnlyPrintableFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.toggleOnlyPrintable()
}
