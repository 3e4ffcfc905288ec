package com.sysatra.feature.socialpublish.service.refine

import kotlinx.serialization.Serializable

/**
 * The persisted, serialisable form of a grouping decision: which [keptRef] represents a set of
 * similar photos, and the refs that got folded behind it.
 */
@Serializable
data class PersistedCollapsedGroup(
    val keptRef: String,
    val foldedRefs: List<String> = emptyList(),
)
