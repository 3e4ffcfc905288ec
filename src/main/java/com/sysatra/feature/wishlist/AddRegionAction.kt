/*
 * Wraps the view model's addRegion call as a no-argument function object.
 */
package com.sysatra.feature.wishlist

internal class AddRegionAction(
    private val viewModel: WishlistFromFootprintViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.addRegion()
    }
}
