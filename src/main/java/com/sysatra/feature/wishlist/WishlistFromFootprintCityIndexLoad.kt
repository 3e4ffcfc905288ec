/*
 * Reads the city index from the view model's cityIndexStore inside runCatching, so any exception
 * while getting it reaches the caller as a null index.
 */
package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistCityIndex

import kotlinx.coroutines.CoroutineScope

/**
 * 把「读取本地城市索引」从 ViewModel 里剥出来的任务对象——与 [WishlistFromFootprintLibraryLoad]
 * 同结构：永不抛出，失败返回 `null`。
 */
internal class WishlistFromFootprintCityIndexLoad(private val model: WishlistFromFootprintViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): WishlistCityIndex? =
        runCatching { model.cityIndexStore.index }.getOrNull()
}
