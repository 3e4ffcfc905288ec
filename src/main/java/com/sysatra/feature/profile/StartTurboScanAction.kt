/*
 * Zero-argument function object that calls the view model's startTurboScan.
 */
package com.sysatra.feature.profile

private class StartTurboScanAction(
    private val viewModel: LibraryScanSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.startTurboScan()
    }
}
