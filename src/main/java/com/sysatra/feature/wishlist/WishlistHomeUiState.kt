/*
 * Immutable UI state for the wishlist home screen. It holds three summary lists, hit counts keyed
 * by string, and flags for loading, refreshing, saving and not-interested items, with separate
 * error fields for general, field-level and create failures.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.feature.wishlist.domain.WishlistDraftError
import com.sysatra.feature.wishlist.domain.WishlistHitCounts
import com.sysatra.feature.wishlist.domain.WishlistQuotaRecovery

/**
 * The defaults describe the first load: loading is true, every list is empty and ten mine entries
 * are shown. Change it with copy.
 */
data class WishlistHomeUiState(
val mine: List<WishlistSummaryDto> = emptyList(),
val recommended: List<WishlistSummaryDto> = emptyList(),
val followed: List<WishlistSummaryDto> = emptyList(),
val hits: Map<String, WishlistHitCounts> = emptyMap(),
/** 推荐位是否已个性化。 */
val recommendedPersonalized: Boolean = false,
val loading: Boolean = true,
val refreshing: Boolean = false,
/** 「我的」当前显示的数量。 */
val mineShown: Int = 10,
/** 是否已落地。 */
val settled: Boolean = false,
val saving: Boolean = false,
val errorMessage: String? = null,
val fieldError: WishlistDraftError? = null,
/** 创建清单失败信息，与 [errorMessage] 分开。 */
val saveError: String? = null,
val quota: WishlistQuotaRecovery? = null,
/** 创建成功后的新 id。 */
val createdId: String? = null,
/** 是否存在「不感兴趣」项。 */
val hasNotInterested: Boolean = false,
/** 加载「不感兴趣」失败。 */
val notInterestedFailed: Boolean = false,
)
