/*
 * Forwards a no-argument callback to the resume view model's fork-variant picker dismissal.
 */
package com.sysatra.feature.socialpublish.ui

internal class DismissForkVariantPicker(
    private val viewModel: com.sysatra.feature.socialpublish.ui.LongformDraftResumeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissForkVariantPicker()
    }
}
