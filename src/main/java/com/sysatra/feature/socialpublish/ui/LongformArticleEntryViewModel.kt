package com.sysatra.feature.socialpublish.ui

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.feature.socialpublish.domain.AutoFillRecordSnapshot

// A non-positive capture time is treated as unknown.
internal fun List<LocalAssetEntity>.toSnapshots(): List<AutoFillRecordSnapshot> =
    map { entity ->
        AutoFillRecordSnapshot(
            latitude = entity.latitude,
            longitude = entity.longitude,
            dateTakenMillis = entity.dateTakenMillis.takeIf { it > 0 },
            placeName = entity.placeName,
            locationQuery = entity.placeClusterDisplayName,
        )
    }
