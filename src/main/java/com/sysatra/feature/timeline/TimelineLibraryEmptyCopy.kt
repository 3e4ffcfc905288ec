/*
 * Getters return string resource ids for each empty state; only the selection state adds an action
 * label, and its body and action reuse the timeline_limited strings.
 */
package com.sysatra.feature.timeline

/** String resources for [TimelineLibraryEmptyReason]. */
internal object TimelineLibraryEmptyCopy {
    fun needsPermissionTitleRes(): Int = R.string.timeline_empty_needs_permission_title

    fun needsPermissionBodyRes(): Int = R.string.timeline_empty_needs_permission_body

    fun needsSelectionTitleRes(): Int = R.string.timeline_empty_needs_selection_title

    fun needsSelectionBodyRes(): Int = R.string.timeline_limited_body

    fun needsSelectionActionRes(): Int = R.string.timeline_limited_action

    fun noPhotosTitleRes(): Int = R.string.timeline_empty_no_photos_title

    fun noPhotosBodyRes(): Int = R.string.timeline_empty_no_photos_body
}
