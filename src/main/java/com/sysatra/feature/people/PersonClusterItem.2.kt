package com.sysatra.feature.people

import com.sysatra.feature.shared.isDismissedFamilyHintId

/**
 * An item or group survives unless every cluster id is a dismissed family hint; one with no ids at
 * all is dropped.
 */
internal fun PeopleClustersState.hidingDismissedFamilyHintClusters(
    dismissedPersonIds: Set<String>,
): PeopleClustersState {
    // With nothing dismissed, the same instance is returned uncopied.
    if (dismissedPersonIds.isEmpty()) return this

    fun keep(item: PersonClusterItem): Boolean =
        item.allClusterIds.any { id -> !isDismissedFamilyHintId(id, dismissedPersonIds) }

    fun keepGroup(group: NamedGroup): Boolean =
        group.clusterIds.any { id -> !isDismissedFamilyHintId(id, dismissedPersonIds) }

    return copy(
        namedGroups = namedGroups.filter(::keepGroup),
        named = named.filter(::keep),
        unnamed = unnamed.filter(::keep),
        pendingNaming = pendingNaming.filter(::keep),
        reviewGroups = reviewGroups.filter(::keep),
        singleFaces = singleFaces.filter(::keep),
        lowQuality = lowQuality.filter(::keep),
    )
}
