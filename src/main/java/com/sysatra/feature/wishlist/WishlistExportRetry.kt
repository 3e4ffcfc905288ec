/*
 * A function object that forwards each call to the view model's retry.
 */
package com.sysatra.feature.wishlist

internal class WishlistExportRetry(private val viewModel: WishlistExportPreviewViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
