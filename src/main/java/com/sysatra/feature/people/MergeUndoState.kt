/*
 * Holds what undoing a merge needs; clusterIds defaults to only the source cluster.
 */
package com.sysatra.feature.people

data class MergeUndoState(
    val notice: PeopleUndoNotice,
    val sourceClusterId: String,
    val previousName: String?,
    val clusterIds: List<String> = listOf(sourceClusterId)
)
