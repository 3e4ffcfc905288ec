/*
 * Delegates to resolveMyCopy with the same wishlist id and returns its result unchanged.
 */
package com.sysatra.feature.wishlist

internal suspend fun WishlistPublicViewModel.resolveMyCopyFor(wishlistId: String) = resolveMyCopy(wishlistId)
