package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistCoverDto
import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.feature.wishlist.domain.WishlistDraftError
import com.sysatra.feature.wishlist.domain.WishlistPlaceError
import com.sysatra.feature.wishlist.domain.WishlistPlaceVisit
import com.sysatra.feature.wishlist.domain.WishlistQuotaRecovery
import com.sysatra.feature.wishlist.domain.WishlistRouteDrawPlan
import com.sysatra.feature.wishlist.domain.WishlistServerNotice

/**
 * 详情页 UI 状态。
 */
data class WishlistDetailUiState(
    val detail: WishlistDetailDto? = null,
    val covers: List<WishlistCoverDto> = emptyList(),
    val loading: Boolean = true,
    val refreshing: Boolean = false,
    val saving: Boolean = false,
    val deleted: Boolean = false,
    val visits: Map<String, WishlistPlaceVisit> = emptyMap(),
    val visitedCount: Int = 0,
    /** [visits] 是否已就绪。 */
    val visitsReady: Boolean = false,
    /** 用户选择的本地封面。 */
    val localCoverUri: String? = null,
    val anchorLatitude: Double? = null,
    val anchorLongitude: Double? = null,
    val errorMessage: String? = null,
    val serverNotice: WishlistServerNotice? = null,
    val fieldError: WishlistDraftError? = null,
    val quota: WishlistQuotaRecovery? = null,
    val savedToken: Int = 0,
    val placeError: WishlistPlaceError? = null,
    val route: WishlistRouteDrawPlan? = null,
    val routePhotos: Map<String, String> = emptyMap(),
    val removalNotice: WishlistRemovalNotice? = null,
)
