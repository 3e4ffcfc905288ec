/*
 * Function object that passes a follow-up Boolean unchanged to the view model's decideFollowUp.
 */
package com.sysatra.feature.profile

private class DecideFollowUpAction(
    private val viewModel: LibraryScanSettingsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(followUp: Boolean) {
        viewModel.decideFollowUp(followUp)
    }
}
