/*
 * Collapses named cluster items into one group per case-insensitive name, summing their photo
 * counts and taking the item with the most photos as the group's representative.
 */
@file:JvmName("NamedGroupKt")

package com.sysatra.feature.people

fun buildNamedGroups(namedItems: List<PersonClusterItem>): List<NamedGroup> {
    // Items without a display name are dropped, and lowercase keys put "Mix" and "mix" in the same
    // group.
    return namedItems
        .mapNotNull { p -> p.effectiveDisplayName?.lowercase()?.let { key -> key to p } }
        .groupBy({ it.first }, { it.second })
        .mapNotNull { (_, groupItems) ->
            val representative = groupItems.maxByOrNull { it.photoCount } ?: groupItems.firstOrNull()
            // The shown name keeps the representative's casing, so "mix" with 5 photos and "Mix"
            // with 12 become "Mix" with 17 in total.
            val displayName = representative?.effectiveDisplayName ?: return@mapNotNull null
            NamedGroup(
                displayName = displayName,
                clusterIds = groupItems.flatMap { it.allClusterIds }.distinct(),
                totalPhotoCount = groupItems.sumOf { it.photoCount },
                representativeUri = representative.representativeUri,
                representativeFaceBox = representative.representativeFaceBox,
                representativeClusterId = representative.clusterId
            )
        }
}
