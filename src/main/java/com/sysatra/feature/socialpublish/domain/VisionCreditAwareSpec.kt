/*
 * Sizes one vision request from the pending upload count, e.g. 25 → 18, 5 → 5, negative → 0.
 */
package com.sysatra.feature.socialpublish.domain

object VisionCreditAwareSpec {
    // 单次视觉请求的图片数，上限 18 张。
    fun vlImageBudget(pendingUploadCount: Int): Int {
        if (pendingUploadCount <= 0) return 0
        return minOf(pendingUploadCount, 18)
    }
}
