/*
 * Adapts the view model's confirmCreditSpend into a plain no-argument callback.
 */
package com.sysatra.feature.wishlist

internal class ConfirmCreditSpendAction(
    private val viewModel: WishlistFromFootprintViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmCreditSpend()
    }
}
