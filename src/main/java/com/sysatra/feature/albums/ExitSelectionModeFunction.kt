/*
 * Wraps the view model's exitSelectionMode call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ExitSelectionModeFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.exitSelectionMode()
}
