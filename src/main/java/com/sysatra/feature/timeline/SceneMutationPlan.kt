/*
 * Groups everything one scene mutation applies to the timeline into an immutable value; each part
 * defaults to empty or false, and empty is the all-default instance.
 */
package com.sysatra.feature.timeline

/**
 * 单次 SceneMutation 应用的计划数据。
 */
data class SceneMutationPlan(
    val snapshotMutations: List<SceneSnapshotMutation> = emptyList(),
    val burstIndexPatch: BurstGroupIndexPatch = BurstGroupIndexPatch(),
    val structural: StructuralDelta = StructuralDelta(),
    val decoration: DecorationDelta = DecorationDelta(),
    val affectedIds: List<Long> = emptyList(),
    val needsFullGridRecompute: Boolean = false,
) {
    companion object {
        val empty = SceneMutationPlan()
    }
}
