/*
 * Pairs a media id and URI with an optional face box.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.NormalizedFaceBox

data class PersonPreviewFace(
    val mediaId: Long,
    val uri: String,
    val boundingBox: NormalizedFaceBox?
)
