/*
 * Holds a place's display name and its member IDs.
 */
package com.sysatra.feature.timeline

data class PhotoViewerPlaceScope(
    val displayName: String,
    val memberIds: List<Long>,
)
