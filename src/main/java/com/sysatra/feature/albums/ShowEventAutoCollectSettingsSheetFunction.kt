/*
 * Wraps the view model's showEventAutoCollectSettingsSheet call as a reusable no-argument callback
 * object.
 */
package com.sysatra.feature.albums

internal class ShowEventAutoCollectSettingsSheetFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.showEventAutoCollectSettingsSheet()
}
