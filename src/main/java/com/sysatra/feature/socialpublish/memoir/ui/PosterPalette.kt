/*
 * Fixed ARGB colors for drawing posters, plus a helper that replaces a color's alpha channel.
 */
package com.sysatra.feature.socialpublish.memoir.ui

internal object PosterPalette {
    const val background: Int = 0xFFFBF8F4.toInt()
    const val surface: Int = 0xFFFFFFFF.toInt()
    const val primary: Int = 0xFFC4774A.toInt()
    const val primaryText: Int = 0xFF2C2419.toInt()
    const val secondaryText: Int = 0xFF6B5E52.toInt()
    const val tertiaryText: Int = 0xFF9A8B7E.toInt()
    const val border: Int = 0xFFE8E0D6.toInt()
    const val badgeFill: Int = 0x8C000000.toInt()
    const val badgeText: Int = 0xFFFFFFFF.toInt()

    /**
     * Clamps alpha to 0..1 and keeps only the RGB bits, so withAlpha(primary, 0.5f) gives alpha
     * 127, that is 0x7FC4774A.
     */
    fun withAlpha(color: Int, alpha: Float): Int {
        val a = (alpha.coerceIn(0f, 1f) * 255f).toInt()
        return (a shl 24) or (color and 0x00FFFFFF)
    }
}
