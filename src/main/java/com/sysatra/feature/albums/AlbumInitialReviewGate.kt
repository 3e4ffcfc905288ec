/*
 * Pure boolean gates for the AI batch feature; the presentation check adds the contribute
 * permission to the same two conditions.
 */
package com.sysatra.feature.albums

object AlbumInitialReviewGate {
    fun allowsAiBatchSurface(
        hasRule: Boolean,
        initialReviewCompleted: Boolean,
    ): Boolean {
        // Any false input yields false, so both rule binding and initial review are required.
        return hasRule && initialReviewCompleted
    }

    /** 仅「可贡献照片 + 已绑规则 + 初盘完成」可进 AI 批量 Sheet。 */
    fun showsAiBatchPresentation(
        canContribute: Boolean,
        hasRule: Boolean,
        initialReviewCompleted: Boolean,
    ): Boolean {
        return canContribute && hasRule && initialReviewCompleted
    }
}
