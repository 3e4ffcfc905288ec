/*
 * Runs the footprint scan for the given selections over the view model's stills, unlocated items
 * and zone. Those properties are read when the task is invoked, not when it is constructed, so a
 * task built earlier still scans the model's current state.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistFootprintScanOutcome
import com.sysatra.feature.wishlist.domain.WishlistFootprintSelection
import com.sysatra.feature.wishlist.domain.wishlistFootprintScan

import kotlinx.coroutines.CoroutineScope

/**
 * 把「选定档位的扫描」从 ViewModel 里剥出来的任务对象：在
 * [WishlistFromFootprintViewModel.stills] / [WishlistFromFootprintViewModel.unlocated] /
 * [WishlistFromFootprintViewModel.zone] 上委托 [wishlistFootprintScan] 并返回其结果。
 */
internal class WishlistFromFootprintScanTask(
    private val selections: List<WishlistFootprintSelection>,
    private val model: WishlistFromFootprintViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope): WishlistFootprintScanOutcome =
        wishlistFootprintScan(selections, model.stills, model.unlocated, model.zone)
}
