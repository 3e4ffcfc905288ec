/*
 * Holds face review screen state; mergePickerClusterIds and toast default to null.
 */
package com.sysatra.feature.people

data class FaceReviewUiState(
    val clusters: PeopleClustersState = PeopleClustersState(),
    val selectedClusterIds: Set<String> = emptySet(),
    val selectionActive: Boolean = false,
    val mergePickerClusterIds: List<String>? = null,
    val toast: PeopleToast? = null,
)
