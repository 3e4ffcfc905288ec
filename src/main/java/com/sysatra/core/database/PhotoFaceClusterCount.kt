package com.sysatra.core.database

/** Link rows per cluster. */
data class PhotoFaceClusterCount(
    val clusterId: String,
    val linkCount: Int,
)
