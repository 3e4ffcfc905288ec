/*
 * One-argument function that retries an upload by passing its id to the view model.
 */
package com.sysatra.feature.shared

internal class RetryUploadAction(
    private val viewModel: SharedAlbumsViewModel,
) : Function1<String, Unit> {
    override fun invoke(uploadId: String) {
        viewModel.retryUpload(uploadId)
    }
}
