/*
 * Private wishlist-summary click handler that ignores its argument and always returns null.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto

private val WishlistCoverShelfItemClick: (WishlistSummaryDto) -> Nothing? = { null }
