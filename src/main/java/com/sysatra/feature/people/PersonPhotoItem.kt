/*
 * Carries one person photo: media id, URI, capture time, width and height, plus optional place,
 * coordinates and face box.
 */
package com.sysatra.feature.people

import com.sysatra.core.database.NormalizedFaceBox

data class PersonPhotoItem(
    val mediaId: Long,
    val uri: String,
    val dateTakenMillis: Long,
    val width: Int,
    val height: Int,
    val placeName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val boundingBox: NormalizedFaceBox? = null
)
