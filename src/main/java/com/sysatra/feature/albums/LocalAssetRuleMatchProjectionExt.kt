package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.LocalAssetRuleMatchProjection

/**
 * The projection has no uri, so uri is left empty. The entity serves as a rule-matching
 * candidate and should not be used where the uri is read.
 */
internal fun LocalAssetRuleMatchProjection.toCandidateEntity(): LocalAssetEntity =
    LocalAssetEntity(
        mediaId = mediaId,
        uri = "",
        dateTakenMillis = dateTakenMillis,
        latitude = latitude,
        longitude = longitude,
        indexedAt = indexedAt,
        width = width,
        height = height,
        serverFingerprintId = serverFingerprintId,
        shouldFold = shouldFold,
        contentKindRaw = contentKindRaw,
        userMarkedAsPhoto = userMarkedAsPhoto,
        memoryScore = memoryScore,
        documentScore = documentScore,
        visionTopLabelsJSON = visionTopLabelsJSON,
        userHiddenAtMillis = userHiddenAtMillis,
        printedAtMillis = printedAtMillis,
        placeName = placeName,
        placeClusterDisplayName = placeClusterDisplayName,
        faceCount = faceCount,
    )
