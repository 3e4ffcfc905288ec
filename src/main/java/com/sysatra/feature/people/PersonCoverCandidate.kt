/*
 * Media item proposed as a person's cover, ranked by quality score.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.NormalizedFaceBox

data class PersonCoverCandidate(
    val mediaId: Long,
    val boundingBox: NormalizedFaceBox?,
    val qualityScore: Float = 0f,
)
