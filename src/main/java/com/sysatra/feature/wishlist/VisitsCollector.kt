package com.sysatra.feature.wishlist

import kotlinx.coroutines.flow.FlowCollector

/**
 * Every emitted change republishes the visit lights against the loaded detail;
 * nothing happens while no detail is loaded.
 */
internal class VisitsCollector<T>(
    private val model: WishlistPublicViewModel,
) : FlowCollector<Int> {
    /**
     * The emitted count is ignored; each emission only triggers a republish from the currently
     * loaded detail.
     */
    override suspend fun emit(value: Int) {
        val detail = model._uiState.value.detail ?: return
        model.publishVisits(detail)
    }
}
