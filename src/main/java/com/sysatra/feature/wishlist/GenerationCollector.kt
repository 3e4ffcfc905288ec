/*
 * Reacts to not-interested list changes by rereading the blocked ids, re-presenting, then
 * auto-loading for the model's current generation.
 */
package com.sysatra.feature.wishlist

import kotlinx.coroutines.flow.FlowCollector

/// 不感兴趣清单变动：重读被隐藏的 id、重新呈现，再按当前代次自动载入。
internal class GenerationCollector(private val model: WishlistDiscoverViewModel) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.blocked = model.notInterested.wishlistIds()
        model.present()
        model.autoLoad(model.generation)
    }
}
