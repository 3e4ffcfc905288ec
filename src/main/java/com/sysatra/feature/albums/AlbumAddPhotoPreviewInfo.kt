/*
 * Holds the local asset fields the add-photo preview shows, keyed by the media id as a string.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetEntity

/** Metadata snapshot for one album add-photo grid item (from [LocalAssetEntity]). */
data class AlbumAddPhotoPreviewInfo(
    val localAssetId: String,
    val takenAtMillis: Long,
    val placeName: String?,
    val latitude: Double?,
    val longitude: Double?,
    val width: Int,
    val height: Int,
) {
    companion object {
        /**
         * The place name prefers the cluster display name and falls back to the raw place name;
         * blanks count as missing, so two blanks give null.
         */
        fun from(entity: LocalAssetEntity): AlbumAddPhotoPreviewInfo =
            AlbumAddPhotoPreviewInfo(
                localAssetId = entity.mediaId.toString(),
                takenAtMillis = entity.dateTakenMillis,
                placeName = entity.placeClusterDisplayName?.takeIf { it.isNotBlank() }
                    ?: entity.placeName?.takeIf { it.isNotBlank() },
                latitude = entity.latitude,
                longitude = entity.longitude,
                width = entity.width,
                height = entity.height,
            )
    }
}
