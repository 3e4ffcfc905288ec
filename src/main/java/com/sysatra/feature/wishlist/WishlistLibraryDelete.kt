package com.sysatra.feature.wishlist

import com.sysatra.feature.wishlist.domain.WishlistGpsStill

/**
 * 请求从系统相册删除照片。
 */
fun interface WishlistLibraryDelete {
    /** 发起删除请求;结果通过 onResult 回调。 */
    fun request(photo: WishlistGpsStill, onResult: (WishlistLibraryDeleteOutcome) -> Unit)
}
