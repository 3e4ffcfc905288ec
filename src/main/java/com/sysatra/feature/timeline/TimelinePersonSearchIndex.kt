/*
 * Holds named person groups and a map from cluster id strings to media id sets, both empty by
 * default.
 */
package com.sysatra.feature.timeline

data class TimelinePersonSearchIndex(
    val namedGroups: List<NamedPersonGroup> = emptyList(),
    val mediaIdsByClusterId: Map<String, Set<Long>> = emptyMap(),
)
