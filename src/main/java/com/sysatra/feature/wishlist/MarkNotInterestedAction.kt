package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto

/**
 * Captures one summary item and returns a callback that marks it not interested through the view
 * model.
 */
@Suppress("FunctionNaming")
internal fun MarkNotInterestedAction(
    viewModel: WishlistDiscoverViewModel,
    item: WishlistSummaryDto,
): () -> Unit = { viewModel.markNotInterested(item) }
