/*
 * Fixes the draft photo cap at 60 and decides whether a channel change may replace the current
 * order.
 */
package com.sysatra.feature.socialpublish.domain

object DraftPreviewPhotoPoolPolicy {
    /** 草稿预览照片数量上限。 */
    val sharedMaxImages: Int
        get() = 60

    /** 切换发布平台时，是否替换当前照片顺序：仅当当前列表为空时替换。*/
    fun shouldReplaceOrderedRefsOnChannelChange(currentOrderedRefs: List<String>): Boolean {
        // Only an empty list is replaced, so changing channel never discards an existing order.
        if (currentOrderedRefs.isEmpty()) return true
        return false
    }

    /** 截取前 [sharedMaxImages] 张。 */
    fun cappedOrderedRefs(orderedRefs: List<String>): List<String> = orderedRefs.take(sharedMaxImages)
}
