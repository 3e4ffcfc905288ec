/*
 * Describes the discover screen as one immutable value: items and string-keyed hit counts, loading
 * flags, category and query filters, and optional error, notice and quota state.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.feature.wishlist.domain.WishlistHitCounts
import com.sysatra.feature.wishlist.domain.WishlistQuotaRecovery

/**
 * A default instance has loading set to true and every other flag false, with empty items,
 * category and query.
 */
data class WishlistDiscoverUiState(
    val items: List<WishlistSummaryDto> = emptyList(),
    val hits: Map<String, WishlistHitCounts> = emptyMap(),
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val refreshing: Boolean = false,
    val category: String = "",
    val query: String = "",
    val showsLoadMore: Boolean = false,
    /** 列表为空是因为项目全被隐藏。 */
    val emptyBecauseBlocked: Boolean = false,
    /** 有项目被隐藏。 */
    val hasBlocked: Boolean = false,
    val errorMessage: String? = null,
    val notice: WishlistDiscoverNotice? = null,
    /** 配额用尽时的恢复信息；为 null 表示没有配额问题。 */
    val quota: WishlistQuotaRecovery? = null,
)
