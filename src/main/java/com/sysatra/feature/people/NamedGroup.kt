package com.sysatra.feature.people

import com.sysatra.core.database.NormalizedFaceBox

/**
 * Represents a group of named clusters that share the same displayed name.
 * Two or more individual face clusters that were renamed to the same person
 * (e.g. "mix", "Mix") appear here as a single named person row.
 */
data class NamedGroup(
    val displayName: String,
    val clusterIds: List<String>,
    val totalPhotoCount: Int,
    val representativeUri: String?,
    val representativeFaceBox: NormalizedFaceBox? = null,
    val representativeClusterId: String,
    val isSharedWithFamily: Boolean = false
) {
    /**
     * Lowercased so that names differing only in case, such as "Mix" and "mix", share one id.
     */
    val id: String
        get() = displayName.lowercase()
}
