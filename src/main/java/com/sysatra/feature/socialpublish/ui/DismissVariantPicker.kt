/*
 * Wraps the resume view model's variant-picker dismissal as a no-argument callback.
 */
package com.sysatra.feature.socialpublish.ui

internal class DismissVariantPicker(
    private val viewModel: com.sysatra.feature.socialpublish.ui.LongformDraftResumeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissVariantPicker()
    }
}
