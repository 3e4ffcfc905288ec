/*
 * Holds one media item's duplicate group id and representative flag.
 */
package com.sysatra.feature.timeline

data class DuplicateMemberSnapshot(
    val mediaId: Long,
    val duplicateGroupId: String?,
    val duplicateRepresentative: Boolean
)
