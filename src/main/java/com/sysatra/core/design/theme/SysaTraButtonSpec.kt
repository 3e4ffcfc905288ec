package com.sysatra.core.design.theme

/** Button sizing & spacing. */
object SysaTraButtonSpec {
    const val DEFAULT_HEIGHT_DP = 50
    /**
     * Also the threshold: buttons at or below this height get the narrower compact content
     * padding.
     */
    const val COMPACT_HEIGHT_DP = 44
    const val INLINE_HEIGHT_DP = 36

    const val COMPACT_BAR_VERTICAL_PADDING_DP = 10
    const val COMPACT_BAR_HORIZONTAL_PADDING_DP = 16

    /** Alpha values for the disabled primary button */
    const val PRIMARY_DISABLED_CONTAINER_ALPHA = 0.38f
    const val PRIMARY_DISABLED_CONTENT_ALPHA = 0.85f

    /** Horizontal gap between compact action row buttons */
    const val COMPACT_ACTION_ROW_SPACING_DP = 8
}
