/*
 * Forwards each string it receives, unchanged, to the view model's setRegionQuery.
 */
package com.sysatra.feature.wishlist

internal class RegionQuerySetter(
    private val viewModel: WishlistFromFootprintViewModel,
) : (String) -> Unit {
    override fun invoke(region: String) {
        viewModel.setRegionQuery(region)
    }
}
