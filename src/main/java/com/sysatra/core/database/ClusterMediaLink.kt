package com.sysatra.core.database

/** Slim projection of a cluster-to-media link. */
data class ClusterMediaLink(
    val clusterId: String,
    val mediaId: Long,
)
