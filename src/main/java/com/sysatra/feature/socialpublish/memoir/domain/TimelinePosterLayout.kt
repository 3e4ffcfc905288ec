/*
 * Holds the poster's drawing metrics. Header, map, year-section and footer sizes are fixed
 * numbers, and their heights are sums of line heights and gaps. Row spacing, thumbnails, axis line
 * and dot take the phone row layout and multiply it by axisScale, so rows keep their phone
 * proportions at poster width. rowHeight adds these scaled values to the unscaled text line
 * heights for each row model.
 */
package com.sysatra.feature.socialpublish.memoir.domain

// Poster layout metrics. Rows use a phone-width column scaled to `contentWidth`.
object TimelinePosterLayout {
    val contentWidth: Float get() = 616f
    const val pagePaddingH = 40f
    val mapWidth: Float get() = 640f
    const val mapHeight = 260f
    const val mapCornerRadius = 12f
    const val mapBorderWidth = 1f
    const val mapInsetX = 40f
    const val mapTopGap = 14f

    const val headerTopPad = 28f
    const val headerYearFontSize = 34f
    const val headerYearLine = 41f
    const val headerYearGap = 6f
    const val headerSectionFontSize = 13f
    const val headerSectionLine = 18f
    const val headerSectionGap = 8f
    const val statsFontSize = 15f
    const val statsLine = 20f
    const val headerBrandGap = 6f
    const val brandSignatureFontSize = 13f
    const val brandSignatureLine = 18f
    const val headerStatsPadBottom = 20f
    /**
     * This is 28+41+6+18+8+20+6+18+20 = 165. Font sizes do not count, only line heights, gaps and
     * padding.
     */
    val headerHeight: Float get() =
        headerTopPad + headerYearLine + headerYearGap + headerSectionLine +
            headerSectionGap + statsLine + headerBrandGap +
            brandSignatureLine + headerStatsPadBottom

    /**
     * This is 14 + 260 = 274.
     */
    val mapSectionHeight: Float get() = mapTopGap + mapHeight

    const val yearSectionTopPad = 24f
    const val yearSectionBottomPad = 8f
    const val yearSectionFontSize = 26f
    const val yearSectionLine = 32f
    /**
     * This is 24 + 8 + 32 = 64.
     */
    val yearSectionHeight: Float get() = yearSectionTopPad + yearSectionBottomPad + yearSectionLine

    const val rowTitleFontSize = 17f
    const val rowTitleLine = 22f
    const val rowDateFontSize = 13f
    const val rowDateLine = 18f
    const val rowSubtitleFontSize = 13f
    const val rowSubtitleLine = 18f
    const val rowCountFontSize = 13f

    const val citySeparator = "・"

    private const val phoneContentWidth = 320f
    private const val phoneThumbSide = 68f
    private const val phonePhotoSpacing = 6f
    private const val phoneBlockSpacing = 6f
    private const val phoneRowVerticalPadding = 8f
    private const val phoneTextSpacing = 2f
    private const val phoneTitleCountGap = 8f
    private const val phoneLineWidth = 2f
    private const val phoneDotDiameter = 8f
    private const val phoneThumbCorner = 8f

    /**
     * This is 616 / 320 = 1.925. So thumbSide is 130.9, photoGap 11.55, rowTop and rowBottom 15.4,
     * and subGap, dateGap and axisLineWidth 3.85 each.
     */
    val axisScale: Float get() = contentWidth / phoneContentWidth
    val thumbSide: Float get() = phoneThumbSide * axisScale
    val photoGap: Float get() = phonePhotoSpacing * axisScale
    val photoCornerRadius: Float get() = phoneThumbCorner * axisScale
    val rowTop: Float get() = phoneRowVerticalPadding * axisScale
    val rowBottom: Float get() = phoneRowVerticalPadding * axisScale
    val subGap: Float get() = phoneTextSpacing * axisScale
    val dateGap: Float get() = phoneTextSpacing * axisScale
    val photoGapTop: Float get() = phoneBlockSpacing * axisScale
    val titleCountGap: Float get() = phoneTitleCountGap * axisScale
    val axisLineWidth: Float get() = phoneLineWidth * axisScale
    val dotDiameter: Float get() = phoneDotDiameter * axisScale

    /**
     * Gaps and thumbnails are scaled, but text line heights are not. A bare row is
     * 15.4+22+3.85+18+15.4 = 74.65. A subtitle adds 21.85, and any sampled photo adds one
     * thumbnail strip of 142.45, which gives 238.95 with both.
     */
    fun rowHeight(model: TimelinePosterRowModel): Float {
        var h = rowTop + rowTitleLine + dateGap + rowDateLine
        if (model.subtitle != null) h += subGap + rowSubtitleLine
        if (model.photoPlan.sampledRefs.isNotEmpty()) h += photoGapTop + thumbSide
        return h + rowBottom
    }

    const val axisX = 44f
    /**
     * This comes to 64, so row content starts 20 to the right of the axis.
     */
    const val contentX = axisX + 20f

    const val footerFontSize = 12f
    const val footerLine = 16f
    const val footerTopPad = 18f
    const val footerBottomPad = 24f
    /**
     * This is 18 + 16 + 24 = 58.
     */
    val footerHeight: Float get() = footerTopPad + footerLine + footerBottomPad

    const val badgeHeight = 20f
    const val badgeFontSize = 11f
    const val badgeInset = 6f
    const val badgeMinWidth = 30f
}
