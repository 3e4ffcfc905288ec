package com.sysatra.core.database

/** Minimal projection of a cluster's representative media. */
data class ClusterRepresentativeMedia(
    val clusterId: String,
    val mediaId: Long,
)
