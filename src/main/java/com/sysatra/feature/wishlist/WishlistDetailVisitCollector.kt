/*
 * Republishes visits for the current detail on every emission it collects.
 */
package com.sysatra.feature.wishlist

import kotlinx.coroutines.flow.FlowCollector

private class WishlistDetailVisitCollector(
    private val viewModel: WishlistDetailViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The emitted Int is ignored, and nothing is published until a detail is loaded.
        val detail = viewModel._uiState.value.detail ?: return
        viewModel.publishVisits(detail)
    }
}
