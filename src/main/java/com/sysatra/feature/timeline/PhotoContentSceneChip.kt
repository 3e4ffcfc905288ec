package com.sysatra.feature.timeline

/** Scene chip displayed only when enough indexed photos match the concept. */
data class PhotoContentSceneChip(
    val id: String,
    val displayName: String,
    val photoCount: Int,
)
