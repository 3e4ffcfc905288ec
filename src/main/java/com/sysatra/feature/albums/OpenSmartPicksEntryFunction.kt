/*
 * Wraps the view model's openSmartPicksEntry call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class OpenSmartPicksEntryFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.openSmartPicksEntry()
}
