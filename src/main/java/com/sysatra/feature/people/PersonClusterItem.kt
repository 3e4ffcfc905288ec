package com.sysatra.feature.people

import com.sysatra.core.database.NormalizedFaceBox
import com.sysatra.core.database.PersonDisplayName

/**
 * allClusterIds always lists clusterId first, because distinct() keeps the first occurrence of
 * each ID.
 */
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
     * Both derived values are computed once per instance; copy() recomputes them from the new
     * displayName.
     */
    val effectiveDisplayName = PersonDisplayName.effective(displayName)
    val isNamed = PersonDisplayName.isNamed(displayName)

    /** All cluster IDs belonging to this person, including folded ones, without duplicates. */
    val allClusterIds: List<String> get() =
        if (foldedClusterIds.isEmpty()) listOf(clusterId)
        else (listOf(clusterId) + foldedClusterIds).distinct()
}
