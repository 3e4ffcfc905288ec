/*
 * Exposes the view model's credit-spend dismissal as a no-argument callback object.
 */
package com.sysatra.feature.socialpublish.ui

internal class DismissCreditSpendConfirmFunction(
    private val viewModel: LongformArticleEntryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissCreditSpendConfirm()
    }
}
