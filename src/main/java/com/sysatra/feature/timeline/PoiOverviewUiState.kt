/*
 * POI overview screen state, with confirmed and unconfirmed cards in separate lists plus a loading
 * flag and a pending count.
 */
package com.sysatra.feature.timeline

data class PoiOverviewUiState(
    val confirmed: List<PoiOverviewItem> = emptyList(),
    val unconfirmed: List<PoiOverviewItem> = emptyList(),
    val isLoading: Boolean = false,
    val pendingUnconfirmedCount: Int = 0,
)
