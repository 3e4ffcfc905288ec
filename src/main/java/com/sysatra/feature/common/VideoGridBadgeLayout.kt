package com.sysatra.feature.common

/** Layout specs for the video badge on grid thumbnails. */
internal object VideoGridBadgeLayout {
    const val heightDp = 18
    /**
     * Half the height rounds the ends fully into a pill; 18 dp gives 9 dp.
     */
    const val cornerRadiusDp = heightDp / 2
    const val horizontalPaddingDp = 5
    const val iconSizeDp = 10
    const val iconLabelSpacingDp = 3
    const val labelFontSizeSp = 11
}
