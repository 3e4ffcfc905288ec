/*
 * Exposes the view model's variant-picker dismissal as a no-argument callback object.
 */
package com.sysatra.feature.socialpublish.ui

internal class DismissVariantPickerFunction(
    private val viewModel: LongformArticleEntryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissVariantPicker()
    }
}
