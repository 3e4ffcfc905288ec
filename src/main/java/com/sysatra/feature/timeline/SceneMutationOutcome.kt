package com.sysatra.feature.timeline

/** Outcome of a scene mutation: the applied plan plus optional viewer and pending state. */
data class SceneMutationOutcome(
    val plan: SceneMutationPlan,
    val viewerStayId: Long? = null,
    val pendingItem: SceneMutationPendingItem? = null
)
