@file:JvmName("PeopleFindMoreServiceKt")

package com.sysatra.feature.people

// Counts distinct media across all merged clusters, falling back to the item's own count when none are linked.
fun photoCountFor(
    candidate: PersonClusterItem,
    mediaByCluster: Map<String, Set<Long>>,
): Int {
    // Overlapping media are counted once: clusters with media {1,2} and {2,3} give 3.
    val unionMediaIds = buildSet<Long> {
        candidate.allClusterIds.forEach { clusterId ->
            addAll(mediaByCluster[clusterId].orEmpty())
        }
    }
    return unionMediaIds.size.takeIf { it > 0 } ?: candidate.photoCount
}
