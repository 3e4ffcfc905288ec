/*
 * Gathers the string resource ids used by the date-jump flow in one object, so callers get each
 * label or message through a function instead of naming resources directly.
 */
package com.sysatra.feature.timeline

import androidx.annotation.StringRes

object TimelineDateJumpCopy {
    @StringRes
    fun actionRes(): Int = R.string.timeline_date_jump_action

    @StringRes
    fun hintRes(): Int = R.string.timeline_date_jump_hint

    @StringRes
    fun pickerTitleRes(): Int = R.string.timeline_date_jump_picker_title

    @StringRes
    fun confirmRes(): Int = R.string.timeline_date_jump_confirm

    @StringRes
    fun failedRes(): Int = R.string.timeline_date_jump_failed

    @StringRes
    fun progressRes(): Int = R.string.timeline_date_jump_progress
}
