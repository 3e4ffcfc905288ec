/*
 * Zero-argument function object that calls the view model's skipInitialChoice.
 */
package com.sysatra.feature.profile

private class SkipInitialChoiceAction(
    private val viewModel: LibraryScanSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.skipInitialChoice()
    }
}
