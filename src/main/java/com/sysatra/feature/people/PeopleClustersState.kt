/*
 * Holds the People screen's cluster lists, split into named groups and named, unnamed,
 * pending-naming, review, single-face and low-quality buckets, plus flags for loading and load
 * failure. It starts in the loading state.
 */
package com.sysatra.feature.people

data class PeopleClustersState(
    val namedGroups: List<NamedGroup> = emptyList(),
    val named: List<PersonClusterItem> = emptyList(),
    val unnamed: List<PersonClusterItem> = emptyList(),
    val pendingNaming: List<PersonClusterItem> = emptyList(),
    val reviewGroups: List<PersonClusterItem> = emptyList(),
    val singleFaces: List<PersonClusterItem> = emptyList(),
    val lowQuality: List<PersonClusterItem> = emptyList(),
    val isLoading: Boolean = true,
    /** True when the clusters could not be loaded. */
    val loadFailed: Boolean = false,
)
