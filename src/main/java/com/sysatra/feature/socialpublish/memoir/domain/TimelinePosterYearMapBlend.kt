/*
 * Holds drawing constants for a poster's per-year map. The overlay opacity and the attribution are
 * getters that read Config.memoirMapProvider on every access, so they follow the current provider.
 * Both when expressions list every provider without an else branch, so adding a provider needs a
 * new branch in each.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.core.common.Config

/// 海报分年地图的样式常量。
object TimelinePosterYearMapBlend {
    const val routeLineWidth = 2.5f
    const val minStopsForRoute = 2
    /// 底图上覆盖层的不透明度，由 `Config.memoirMapProvider` 决定。
    val overlayOpacity: Float
        get() = when (Config.memoirMapProvider) {
            Config.MemoirMapProvider.Tianditu -> tiandituOverlayOpacity
            Config.MemoirMapProvider.Amap -> amapOverlayOpacity
        }

    /// 天地图底图的覆盖层不透明度。
    const val tiandituOverlayOpacity = 0.18f
    /// 高德底图的覆盖层不透明度。
    const val amapOverlayOpacity = 0.45f

    /// 底部版权水印字号。
    const val attributionFontSize = 9f
    /// 水印距画面边缘的 logical px。
    const val attributionInset = 8f

    /// 水印文字按 Config.memoirMapProvider 区分厂商。
    val attribution: String
        get() = when (Config.memoirMapProvider) {
            Config.MemoirMapProvider.Tianditu -> "© 天地图 GS(2026)1508号"
            Config.MemoirMapProvider.Amap -> "© 高德地图"
        }

    /// 坐标点直径（logical px）。
    const val pinDiameter = 14f
    const val pinStrokeWidth = 2f
}
