/*
 * Each invocation calls the view model's loader once; whatever it throws is caught by runCatching
 * and comes back as a null library.
 */
package com.sysatra.feature.wishlist

import kotlinx.coroutines.CoroutineScope

/**
 * 把「加载媒体库」从 ViewModel 里剥出来的任务对象。永不抛出：加载失败返回 `null`。
 */
internal class WishlistFromFootprintLibraryLoad(private val model: WishlistFromFootprintViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): WishlistFootprintLibrary? =
        runCatching { model.loader.load() }.getOrNull()
}
