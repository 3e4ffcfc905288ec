package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistDetailDto

/** Reloads the public wishlist while its moderation state is being watched. */
internal class WishlistPublicViewModelWatchModerationFetch(
  private val viewModel: WishlistPublicViewModel,
  private val id: String,
) : suspend () -> WishlistDetailDto? {
  /**
   * Each call does a new repository read for the same id.
   */
  override suspend operator fun invoke(): WishlistDetailDto? = viewModel.repository.getPublicWishlist(id, false)
}
