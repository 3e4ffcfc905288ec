/*
 * Models a person as a primary cluster plus folded clusters, and filters a people-clusters state
 * to drop entries tied only to dismissed family hints. The filter checks allClusterIds, so a
 * folded ID alone can keep an item visible.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.NormalizedFaceBox
import com.sysatra.core.database.PersonDisplayName
import com.sysatra.feature.shared.isDismissedFamilyHintId

data class PersonClusterItem(
    val clusterId: String,
    val displayName: String?,
    val photoCount: Int,
    val faceCount: Int,
    val representativeUri: String?,
    val representativeFaceBox: NormalizedFaceBox? = null,
    /** Cluster IDs folded into this one. */
    val foldedClusterIds: List<String> = emptyList(),
    /** Content URIs used for the preview grid. */
    val previewUris: List<String> = emptyList(),
    /** Whether this person is ready to be named. */
    val isReadyToName: Boolean = false,
) {
    /**
     * Both derived names are computed once at construction, while allClusterIds is rebuilt on
     * every access.
     */
    val effectiveDisplayName = PersonDisplayName.effective(displayName)
    val isNamed = PersonDisplayName.isNamed(displayName)

    /** All cluster IDs belonging to this person, including folded ones, without duplicates. */
    val allClusterIds: List<String> get() =
        if (foldedClusterIds.isEmpty()) listOf(clusterId)
        else (listOf(clusterId) + foldedClusterIds).distinct()
}

internal fun PeopleClustersState.hidingDismissedFamilyHintClusters(
    dismissedPersonIds: Set<String>,
): PeopleClustersState {
    // An empty dismissed set can match nothing, so the same instance is returned without copying.
    if (dismissedPersonIds.isEmpty()) return this

    // An item survives if any of its IDs is not dismissed; IDs [a, b] with only a dismissed keep
    // the item.
    fun keep(item: PersonClusterItem): Boolean =
        item.allClusterIds.any { id -> !isDismissedFamilyHintId(id, dismissedPersonIds) }

    // Groups are judged by their own clusterIds list, not by folded IDs of member items.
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
