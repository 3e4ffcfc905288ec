/*
 * Looks up a MediaStore item by id and turns it into a local asset row. If the item is missing or
 * has a blank uri, the result is null. The mapping is also available as a top-level function.
 */
package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.model.MediaPhotoItem
import com.sysatra.feature.shared.UnindexedAssetSnapshotSource
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MediaStoreUnindexedAssetSnapshotSource @Inject constructor(
    private val mediaStoreRepository: MediaStoreRepository,
) : UnindexedAssetSnapshotSource {
    override suspend fun snapshot(mediaId: Long): LocalAssetEntity? =
        mediaStoreRepository.loadPhotoById(mediaId)?.let { unindexedAssetSnapshot(it) }
}

fun unindexedAssetSnapshot(item: MediaPhotoItem): LocalAssetEntity? {
    if (item.uri.isBlank()) return null
    // A (0, 0) location is treated as missing.
    val hasNoLocation = item.latitude == 0.0 && item.longitude == 0.0
    return LocalAssetEntity(
        mediaId = item.id,
        uri = item.uri,
        dateTakenMillis = item.dateTakenMillis,
        latitude = if (hasNoLocation) null else item.latitude,
        longitude = if (hasNoLocation) null else item.longitude,
        placeName = null,
        width = item.width,
        height = item.height,
        contentKindRaw = if (item.isVideo) PhotoContentKind.Video.raw else null,
        isLivePhoto = item.isLivePhoto && !item.isVideo,
        durationMs = if (item.isVideo) item.durationMs else 0L,
    )
}
