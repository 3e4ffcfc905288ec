/*
 * Zero-argument function object that calls the view model's retryModelDownload.
 */
package com.sysatra.feature.profile

private class RetryModelDownloadAction(
    private val viewModel: LibraryScanSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryModelDownload()
    }
}
