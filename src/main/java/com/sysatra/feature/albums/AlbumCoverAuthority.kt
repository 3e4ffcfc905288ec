package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetGridProjection
import com.sysatra.core.model.AlbumCoverDto
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDefaults
import com.sysatra.core.model.authoritativeCoverFingerprintId
import com.sysatra.core.model.coverIsManualFlag

/**
 * Decides where an album cover comes from: this device's photos, or the server's cover fingerprint
 * and thumbnail.
 */
internal object AlbumCoverAuthority {
    /** Shared albums that someone else owns: the server's cover is the only authority here. */
    fun usesServerFingerprintCoverAuthority(album: AlbumDto): Boolean =
        album.isOwnedByMe != true && AlbumPoliciesDefaults.Visibility.isSharedWithOthers(album.visibility)

    /** A manually chosen cover follows the server's cover fingerprint instead of the members. */
    fun followsServerCoverFingerprint(album: AlbumDto): Boolean =
        album.coverIsManualFlag() && album.authoritativeCoverFingerprintId() != null

    /** The local copy of the server's cover photo when this device has it, else the remote thumbnail. */
    fun presentationForServerFingerprintAuthority(
        album: AlbumDto,
        libraryPhotoUriByServerFingerprint: Map<String, LocalAssetGridProjection> = emptyMap(),
    ): AlbumCoverPresentation {
        val fingerprintId = album.authoritativeCoverFingerprintId()
        val localUri = fingerprintId?.let { libraryPhotoUriByServerFingerprint[it]?.uri }?.takeIf(String::isNotBlank)
        if (localUri != null) return AlbumCoverPresentation.SingleLocal(localUri)
        return album.cover.toPresentation(emptyList())
    }

    /** The first local candidate wins; without one the server's cover is used. */
    fun resolvePresentation(
        album: AlbumDto,
        candidateUris: List<String>,
        libraryPhotoUriByServerFingerprint: Map<String, LocalAssetGridProjection> = emptyMap(),
    ): AlbumCoverPresentation {
        val first = candidateUris.firstOrNull { it.isNotBlank() }
        if (first != null) return AlbumCoverPresentation.SingleLocal(first)
        return presentationForServerFingerprintAuthority(album, libraryPhotoUriByServerFingerprint)
    }
}

/**
 * Local uris first (one photo, or a mosaic of up to four), then the cover's remote thumbnail,
 * else a placeholder.
 */
internal fun AlbumCoverDto?.toPresentation(localUris: List<String>): AlbumCoverPresentation {
    val uris = localUris.filter { it.isNotBlank() }.distinct()
    return when {
        uris.size == 1 -> AlbumCoverPresentation.SingleLocal(uris.first())
        uris.size > 1 -> AlbumCoverPresentation.MosaicLocal(uris.take(SystemAlbumImportCover.PATCH_URI_LIMIT))
        else -> {
            val thumb = this?.coverThumbUrl?.takeIf { it.isNotBlank() } ?: this?.thumbUrl?.takeIf { it.isNotBlank() }
            if (thumb != null) {
                AlbumCoverPresentation.Remote(thumb, this?.shareCrypto, this?.fingerprintId)
            } else {
                AlbumCoverPresentation.Placeholder
            }
        }
    }
}
