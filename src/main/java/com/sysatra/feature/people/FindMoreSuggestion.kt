/*
 * One suggested cluster: photo count, optional representative URI, similarity and default
 * selection.
 */
package com.sysatra.feature.people

data class FindMoreSuggestion(
    val clusterId: String,
    val photoCount: Int,
    val representativeUri: String?,
    val similarity: Float,
    val defaultSelected: Boolean,
)
