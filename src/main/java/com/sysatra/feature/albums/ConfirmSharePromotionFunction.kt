/*
 * Wraps the view model's confirmSharePromotion call as a reusable no-argument callback.
 */
package com.sysatra.feature.albums

internal class ConfirmSharePromotionFunction(private val viewModel: AlbumDetailViewModel) : () -> Unit {
    override fun invoke(): Unit = viewModel.confirmSharePromotion()
}
