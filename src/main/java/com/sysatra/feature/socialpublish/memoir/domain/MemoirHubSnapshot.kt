/*
 * Read-only summary of the memoir hub: its stage, unseen-update flag, city, photo and video
 * counts, and a nullable not-ready blocker.
 */
package com.sysatra.feature.socialpublish.memoir.domain

data class MemoirHubSnapshot(
    val stage: MemoirHubStage,
    val hasUnseenUpdates: Boolean,
    val cityCount: Int,
    val photoCount: Int,
    val videoCount: Int,
    val notReady: MemoirNotReadyBlocker?,
    /** Organizing was interrupted. */
    val organizingPaused: Boolean = false,
)
