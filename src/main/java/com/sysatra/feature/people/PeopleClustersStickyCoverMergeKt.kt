/*
 * Merges a newly loaded People state into the previous one so that avatar covers don't blank out.
 * Each named group and each named, unnamed and low-quality item that lacks a cover URI or face box
 * takes it from the previous entry with the same id. All other fields, and the pending, review and
 * single-face lists, come from the incoming state unchanged.
 */
package com.sysatra.feature.people

/**
 * Keeps avatar cover URIs and face boxes from [previous] when [incoming] omits them.
 */
fun mergeStickyClusterCovers(
    previous: PeopleClustersState,
    incoming: PeopleClustersState,
): PeopleClustersState {
    // While either state is still loading there is nothing stable to merge, so the incoming state
    // is returned as is.
    if (previous.isLoading || incoming.isLoading) return incoming
    // A previous state with no groups or items has no covers to carry over.
    if (previous.namedGroups.isEmpty() && previous.allClusterItems().isEmpty()) return incoming
    // The lookup covers named, unnamed and low-quality items together, so an item that moved
    // between these lists keeps its cover. On duplicate clusterIds, associateBy keeps the last
    // one, which comes from low-quality.
    val prevById = previous.allClusterItems().associateBy { it.clusterId }
    return incoming.copy(
        namedGroups =
            incoming.namedGroups.map { group ->
                group.stickyCoversFrom(previous)
            },
        named = incoming.named.map { item -> item.stickyCoversFrom(prevById) },
        unnamed = incoming.unnamed.map { item -> item.stickyCoversFrom(prevById) },
        lowQuality = incoming.lowQuality.map { item -> item.stickyCoversFrom(prevById) },
    )
}

private fun PersonClusterItem.stickyCoversFrom(prevById: Map<String, PersonClusterItem>): PersonClusterItem {
    // Only null fields are filled. A non-null incoming URI or box always wins, even if it differs
    // from the previous one.
    val prev = prevById[clusterId] ?: return this
    return copy(
        representativeUri = representativeUri ?: prev.representativeUri,
        representativeFaceBox = representativeFaceBox ?: prev.representativeFaceBox,
    )
}

private fun NamedGroup.stickyCoversFrom(previous: PeopleClustersState): NamedGroup {
    // Groups are matched by id with a linear scan, and the first match is used.
    val prevGroup = previous.namedGroups.firstOrNull { it.id == id } ?: return this
    return copy(
        representativeUri = representativeUri ?: prevGroup.representativeUri,
        representativeFaceBox = representativeFaceBox ?: prevGroup.representativeFaceBox,
    )
}

private fun PeopleClustersState.allClusterItems(): List<PersonClusterItem> =
    named + unnamed + lowQuality
