/*
 * Wraps the view model's retryShareImageUpload call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class RetryShareImageUploadFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.retryShareImageUpload()
}
