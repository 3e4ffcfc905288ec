/*
 * Quota state on one axis; over means owned exceeds limit, except on Place, which never counts as
 * over.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistQuotaRecovery(
    val axis: WishlistQuotaAxis,
    val tier: String,
    val owned: Int,
    val limit: Int,
    val manage: WishlistQuotaManage?,
) {
    val over: Boolean get() = axis != WishlistQuotaAxis.Place && owned > limit
}
