package com.sysatra.feature.timeline

/**
 * 单张照片在场景快照中的 burst 归属变更。
 */
data class SceneSnapshotMutation(
    val id: Long,
    val burstGroupId: String?,
    val burstRepresentative: Boolean,
)
