/*
 * Pure rules that gate the jump-to-timeline action. The menu item shows only for local photos that
 * also have a jump action.
 */
package com.sysatra.feature.timeline

internal object TimelinePhotoJumpPolicy {
    /** 仅本地且未隐藏的照片可以跳到时间轴。 */
    fun canJump(isLocalPhoto: Boolean, isHidden: Boolean): Boolean =
        isLocalPhoto && !isHidden

    fun hasJumpTarget(dateTakenMillis: Long): Boolean = dateTakenMillis > 0L

    fun showsMenuItem(isLocalPhoto: Boolean, hasJumpAction: Boolean): Boolean =
        hasJumpAction && isLocalPhoto
}
