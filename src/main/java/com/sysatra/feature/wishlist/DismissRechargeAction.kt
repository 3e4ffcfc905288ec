/*
 * Turns the view model's dismissRecharge call into a no-argument callback.
 */
package com.sysatra.feature.wishlist

internal class DismissRechargeAction(
    private val viewModel: WishlistFromFootprintViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRecharge()
    }
}
