/*
 * Queued scene mutation: an optional kind, where it came from, and member ids used for the
 * fallback.
 */
package com.sysatra.feature.timeline

data class SceneMutationPendingItem(
    val kind: TimelineSceneMutationKind?,
    val source: SceneMutationSource,
    val fallbackLocalMemberIds: List<String> = emptyList(),
)
