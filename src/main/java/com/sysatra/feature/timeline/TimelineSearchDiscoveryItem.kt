/*
 * Holds one discovery suggestion: its key, label, photo count and search text.
 */
package com.sysatra.feature.timeline

data class TimelineSearchDiscoveryItem(
    val id: String,
    val title: String,
    val photoCount: Int,
    val searchQuery: String,
)
