/*
 * Holds one page request's token, album id, cursor, limit and visibility, and sends it to the
 * family-scoped photo list.
 */
package com.sysatra.core.network

import com.sysatra.core.model.AlbumPhotosPageDto

/** Album photos through `families/{familyId}/…`. */
internal class AlbumPhotosFetch(
    private val repository: SysaTraRepository,
    private val token: String,
    private val albumId: String,
    private val cursor: String?,
    private val limit: Int,
    private val visibility: String
) {
    /**
     * The family id is the only per-call input, so the same object can be called again with a
     * different id.
     */
    suspend operator fun invoke(familyId: String): AlbumPhotosPageDto =
        repository.api.listFamilyAlbumPhotos(
            repository.bearer(token),
            familyId,
            albumId,
            cursor,
            limit,
            visibility
        )
}
