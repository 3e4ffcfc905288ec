/*
 * Fixed dp sizes and a 0.78 background alpha for the favorite badge.
 */
package com.sysatra.feature.common

/** 收藏角标尺寸。 */
internal object FavoriteBadgeLayout {
    const val iconSizeDp = 12
    const val sizeDp = 18
    const val backgroundAlpha = 0.78f
}
