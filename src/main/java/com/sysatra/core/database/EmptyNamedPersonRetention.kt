/*
 * Keeps a named cluster only when it, or one of its non-blank siblings, is among the shared ids.
 */
package com.sysatra.core.database

/**
 * 命名集群在扫描重建时空壳保留的判定。
 */
object EmptyNamedPersonRetention {

    fun shouldRetain(
        displayName: String?,
        clusterId: String,
        siblingClusterIds: Collection<String>,
        sharedClusterIds: Set<String>,
    ): Boolean {
        PersonDisplayName.effective(displayName) ?: return false
        val siblings = siblingClusterIds.filter { it.isNotBlank() }
        // When no sibling id is non-blank, the cluster's own id is checked instead.
        val candidates = siblings.ifEmpty { listOf(clusterId) }
        return candidates.any { sharedClusterIds.contains(it) }
    }
}
