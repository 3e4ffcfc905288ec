/*
 * Carries a map from each display name to the set of cluster ids under that name.
 */
package com.sysatra.feature.albums

data class SmartAlbumRuleContext(
    val clusterIdsByDisplayName: Map<String, Set<String>>,
)
