/*
 * Per-item facts the action-bar policy uses to decide whether a place can be written.
 */
package com.sysatra.feature.socialpublish.domain

data class TimelineSetPlaceCandidate(
    val id: Long,
    val isVideo: Boolean,
    val hasConfirmedPlace: Boolean,
)
