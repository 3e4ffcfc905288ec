/*
 * Function object that passes a LibraryAnalysisGoal unchanged to the view model's disableFeature.
 */
package com.sysatra.feature.profile

import com.sysatra.feature.common.LibraryAnalysisGoal

private class DisableFeatureAction(
    private val viewModel: LibraryScanSettingsViewModel,
) : (LibraryAnalysisGoal) -> Unit {
    override fun invoke(goal: LibraryAnalysisGoal) {
        viewModel.disableFeature(goal)
    }
}
