package com.sysatra.feature.timeline

/** One person cluster that appears in a photo. */
data class PhotoPersonItem(
    val clusterId: String,
    val displayName: String?,
) {
    /**
     * A whitespace-only name counts as unnamed.
     */
    val isNamed: Boolean get() = !displayName.isNullOrBlank()
}
