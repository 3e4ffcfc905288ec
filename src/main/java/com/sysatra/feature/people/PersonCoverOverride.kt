package com.sysatra.feature.people

import com.sysatra.core.database.NormalizedFaceBox

/** Per-person cover photo override. */
data class PersonCoverOverride(
    val mediaId: Long,
    val boundingBox: NormalizedFaceBox?,
)
