/*
 * Keeps rendered canvas height within a pixel edge limit by lowering the render scale for tall
 * content.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlin.math.floor

/// 画布尺寸预算：安全像素上限与对应的逻辑高度、渲染倍率。
object TimelinePosterSheetBudget {
    const val maxSafePixelEdge = 8192f
    const val albumPreferSingleMaxLogicalHeight = 3600f

    val maxSafeLogicalHeight: Float
        get() = floor(maxSafePixelEdge / 3f)

    /// 根据内容逻辑高度决定实际渲染倍率。若按首选倍率会超过单边像素上限，
    /// 则降低倍率，使输出高度恰好等于上限。
    fun resolvedRenderScale(
        logicalHeight: Float,
        preferredScale: Float = 3f,
        maxPixelEdge: Float = maxSafePixelEdge,
    ): Float {
        if (logicalHeight <= 0f || preferredScale <= 0f || maxPixelEdge <= 0f) return preferredScale
        val scaledHeight = logicalHeight * preferredScale
        if (scaledHeight <= maxPixelEdge) return preferredScale
        // For example, 4096 logical px at 3x gives 12288, which is over 8192, so the scale becomes
        // 8192 / 4096 = 2.
        return maxPixelEdge / logicalHeight
    }
}
