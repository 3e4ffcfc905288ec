/*
 * Exposes the view model's credit-spend confirmation as a no-argument callback object.
 */
package com.sysatra.feature.socialpublish.ui

internal class ConfirmCreditSpendFunction(
    private val viewModel: LongformArticleEntryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmCreditSpend()
    }
}
