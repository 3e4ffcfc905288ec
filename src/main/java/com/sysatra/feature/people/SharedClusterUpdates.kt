package com.sysatra.feature.people

/** Apply local shared flag for every cluster in a merged or single-cluster scope. */
internal suspend fun PersonNamingPipeline.setSharedForClusters(
    affectedClusterIds: List<String>,
    scopeId: String,
    shared: Boolean,
) {
    // Every cluster is written under the same scope id. An empty list writes nothing.
    affectedClusterIds.forEach { clusterId ->
        shareStore.setShared(scopeId, clusterId, shared)
    }
}
