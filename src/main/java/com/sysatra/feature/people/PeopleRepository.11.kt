package com.sysatra.feature.people

import com.sysatra.core.database.LocalAssetPersonPhotoProjection
import com.sysatra.core.database.NormalizedFaceBox

private const val PEOPLE_REPO_TAG = "PeopleRepository"

/**
 * Prefers the place-cluster display name, falling back to the raw place name; bounding box stays
 * null unless given.
 */
private fun LocalAssetPersonPhotoProjection.toPersonPhotoItem(
    boundingBox: NormalizedFaceBox? = null,
) =
    PersonPhotoItem(
        mediaId = mediaId,
        uri = uri,
        dateTakenMillis = dateTakenMillis,
        width = width,
        height = height,
        placeName = placeClusterDisplayName ?: placeName,
        latitude = latitude,
        longitude = longitude,
        boundingBox = boundingBox,
    )
