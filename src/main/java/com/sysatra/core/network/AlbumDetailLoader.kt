/*
 * Loads one album's detail by building a family-scoped fetch and a shared-album fetch over the
 * same token, album id and visibility, and handing both to familyThenAlbumAccess with the access
 * flag, family id and the repository's error mapper and family id refresher.
 */
package com.sysatra.core.network

import com.sysatra.core.model.AlbumDetailDto
import com.sysatra.core.model.AlbumPhotoListVisibility

/** Album detail through `families/{familyId}/…`, or the shared album gateway when reached via album access. */
internal class AlbumDetailLoader(
    private val photoVisibility: AlbumPhotoListVisibility,
    private val viaAlbumAccess: Boolean,
    private val familyId: String,
    private val repository: SysaTraRepository,
    private val albumId: String
) {
    suspend operator fun invoke(token: String): AlbumDetailDto {
        // Converted once so that both fetch objects send the same visibility value.
        val visibility = photoVisibility.wireValue
        return familyThenAlbumAccess(
            viaAlbumAccess,
            familyId,
            repository::mapHttpException,
            repository::refreshedFamilyIdAfterAccessDenied,
            AlbumDetailFetch(repository, token, albumId, visibility)::invoke,
            SharedAlbumDetailFetch(repository, token, albumId, visibility)::invoke
        )
    }
}
