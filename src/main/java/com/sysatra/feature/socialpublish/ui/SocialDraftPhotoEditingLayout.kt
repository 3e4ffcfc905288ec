package com.sysatra.feature.socialpublish.ui

/** Shared geometry for the photo-editing chrome. */
object SocialDraftPhotoEditingLayout {
    /** Remove badge diameter, in dp. */
    const val REMOVE_BADGE_SIZE_DP = 16

    /**
     * Matches DEMOTE_BADGE_BACKDROP_ALPHA; change both together to keep the two badges looking
     * alike.
     */
    const val REMOVE_BADGE_BACKDROP_ALPHA = 0.55f

    /** Overflow badge size, in dp. */
    const val OVERFLOW_BADGE_SIZE_DP = 13

    /** Badge inset from the slot edge, in dp. */
    const val BADGE_EDGE_PADDING_DP = 4
    /**
     * This is a tighter inset than BADGE_EDGE_PADDING_DP, sized for the smaller overflow badge.
     */
    const val OVERFLOW_BADGE_EDGE_PADDING_DP = 2

    /** X stroke geometry as a fraction of the badge size. */
    const val BADGE_X_INSET_FRACTION = 0.31f
    /**
     * For the 16dp remove badge, the X inset is 16 × 0.31 ≈ 5dp and the stroke is 16 × 0.075 =
     * 1.2dp.
     */
    const val BADGE_X_STROKE_FRACTION = 0.075f

    /** Demote badge backdrop alpha. */
    const val DEMOTE_BADGE_BACKDROP_ALPHA = 0.55f

    /** 拖动开始后源格子的透明度。 */
    const val DRAG_SOURCE_ALPHA = 0.35f

    /** 跟手浮块的阴影高度。 */
    const val DRAG_OVERLAY_ELEVATION_DP = 12

    /** 拖动时跟手浮块的放大比例。 */
    const val DRAG_LIFT_SCALE = 1.06f

    /** Drop-target slot animation duration, in ms. */
    const val DROP_TARGET_ANIMATION_MS = 180

    /** 收纳格 "+" icon size, in sp. */
    const val ADD_TILE_ICON_SIZE_SP = 22

    /** 收纳格描边 alpha。 */
    const val ADD_TILE_BORDER_ALPHA = 0.5f

    /** 收纳格填充 alpha。 */
    const val ADD_TILE_FILL_ALPHA = 0.06f

    /** 拖拽松手目标格的描边线宽。 */
    const val DROP_TARGET_BORDER_WIDTH_DP = 2

    // region VL badge geometry
    /** VL 徽章圆角。 */
    const val VL_BADGE_CORNER_RADIUS_DP = 4

    /** VL 徽章内边距（水平 / 垂直）。 */
    const val VL_BADGE_HORIZONTAL_PADDING_DP = 5
    const val VL_BADGE_VERTICAL_PADDING_DP = 2
    // endregion
}
