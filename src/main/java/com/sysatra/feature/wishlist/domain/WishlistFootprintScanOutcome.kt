/*
 * Models a scan result as either no GPS data or ready output.
 */
package com.sysatra.feature.wishlist.domain

/** 扫描结果：没有 GPS → [NoGps]；否则为聚类 + 无定位日。 */
sealed interface WishlistFootprintScanOutcome {
    data object NoGps : WishlistFootprintScanOutcome
    /**
     * Clusters and unlocated days arrive together.
     */
    data class Ready(
        val clusters: List<WishlistFootprintCluster>,
        val unlocated: List<WishlistFootprintUnlocatedDay>,
    ) : WishlistFootprintScanOutcome
}
