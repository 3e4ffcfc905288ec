/*
 * Decides whether cached data is fresh enough to skip a fetch; forcing or missing data always
 * fetches.
 */
package com.sysatra.feature.common

/** Pure TTL / skip-refresh rules for [BillingEntitlementCache]. */
object BillingEntitlementRefreshPolicy {
    const val TTL_MS: Long = 300_000L

    fun shouldSkipRefresh(
        force: Boolean,
        lastRefreshEpochMs: Long?,
        nowEpochMs: Long,
        hasCanCreateShareAlbum: Boolean,
    ): Boolean {
        if (force) return false
        if (!hasCanCreateShareAlbum) return false
        val last = lastRefreshEpochMs ?: return false
        // e.g. last 1_000_000 and now 1_200_000: 200_000 < 300_000, so skip.
        return nowEpochMs - last < TTL_MS
    }
}
