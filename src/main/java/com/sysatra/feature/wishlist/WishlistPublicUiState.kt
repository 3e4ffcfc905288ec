/*
 * Holds one immutable snapshot of the public wishlist screen, gathering the loaded detail,
 * progress flags, quota, notices, visits, anchor coordinates and route data.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.feature.wishlist.domain.WishlistPlaceVisit
import com.sysatra.feature.wishlist.domain.WishlistQuotaRecovery
import com.sysatra.feature.wishlist.domain.WishlistRouteDrawPlan

/**
 * Defaults form the starting state: loading is true, while detail, route and anchor coordinates
 * are null, visits and routePhotos are empty, and visitsReady is false until set.
 */
data class WishlistPublicUiState(
    val detail: WishlistDetailDto? = null,
    val loading: Boolean = true,
    val busy: Boolean = false,
    val errorMessage: String? = null,
    val quota: WishlistQuotaRecovery? = null,
    val myCopyId: String? = null,
    val notice: WishlistPublicNotice? = null,
    val markedNotInterested: Boolean = false,
    val closed: Boolean = false,
    val visits: Map<String, WishlistPlaceVisit> = emptyMap(),
    val visitsReady: Boolean = false,
    val anchorLatitude: Double? = null,
    val anchorLongitude: Double? = null,
    val route: WishlistRouteDrawPlan? = null,
    val routePhotos: Map<String, String> = emptyMap(),
)
