/*
 * Exposes the view model's dismissCreditConfirm as a no-argument callback that holds no state of
 * its own.
 */
package com.sysatra.feature.wishlist

internal class DismissCreditConfirmAction(
    private val viewModel: WishlistFromFootprintViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissCreditConfirm()
    }
}
