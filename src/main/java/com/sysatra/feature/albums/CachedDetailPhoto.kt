/*
 * Holds a serializable copy of one photo from the album detail view. Defaults let absent fields
 * decode as null, zero or false, so only fingerprintId must be present. toPhotoItem turns the
 * cached copy back into the display item.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.BlobCryptoDto
import kotlinx.serialization.Serializable

/** Serializable snapshot of a photo shown in album detail. */
@Serializable
internal data class CachedDetailPhoto(
    val mediaId: Long? = null,
    val localAssetId: String? = null,
    val uri: String? = null,
    val remoteThumbUrl: String? = null,
    val fingerprintId: String,
    val dateTakenMillis: Long = 0L,
    val isVideo: Boolean = false,
    val durationMs: Long = 0L,
    val shareCrypto: BlobCryptoDto? = null,
) {
    /**
     * Copies each field one to one into AlbumDetailPhotoItem. A field added here must also be
     * passed in this call to reach the item.
     */
    fun toPhotoItem(): AlbumDetailPhotoItem =
        AlbumDetailPhotoItem(
            mediaId = mediaId,
            localAssetId = localAssetId,
            uri = uri,
            remoteThumbUrl = remoteThumbUrl,
            fingerprintId = fingerprintId,
            dateTakenMillis = dateTakenMillis,
            isVideo = isVideo,
            durationMs = durationMs,
            shareCrypto = shareCrypto,
        )
}
