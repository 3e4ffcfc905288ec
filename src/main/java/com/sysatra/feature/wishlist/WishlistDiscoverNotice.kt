/*
 * Transient notices for the discover page, carried in WishlistDiscoverUiState.notice, where null
 * means no notice.
 */
package com.sysatra.feature.wishlist

/// 发现页的临时讯息：复制完成、来源被截断、不感兴趣标记失败。
sealed interface WishlistDiscoverNotice {
    data object Copied : WishlistDiscoverNotice

    /// [copied] 是实际复制的张数，[source] 是来源的张数。
    data class Truncated(val copied: Int, val source: Int) : WishlistDiscoverNotice

    /// 不感兴趣标记失败。
    data object NotInterestedFailed : WishlistDiscoverNotice
}
