/*
 * Loads one page of album photos like album detail loading, except the family id may be absent and
 * is then replaced by the stored family's id before both fetches, the mapper and the refresher go
 * to familyThenAlbumAccess.
 */
package com.sysatra.core.network

import com.sysatra.core.model.AlbumPhotoListVisibility
import com.sysatra.core.model.AlbumPhotosPageDto

/** Album photos by family, falling back to the stored family when no usable family id is given. */
internal class AlbumPhotosLoader(
    private val photoVisibility: AlbumPhotoListVisibility,
    private val viaAlbumAccess: Boolean,
    private val familyId: String?,
    private val repository: SysaTraRepository,
    private val albumId: String,
    private val cursor: String?,
    private val limit: Int
) {
    suspend operator fun invoke(token: String): AlbumPhotosPageDto {
        val visibility = photoVisibility.wireValue
        // A null or blank id such as "  " falls back to the token store's family id, and stays
        // null if no family is stored.
        val storedFamilyId = familyId?.takeIf { it.isNotBlank() }
            ?: repository.tokenStore.getFamily()?.id
        return familyThenAlbumAccess(
            viaAlbumAccess,
            storedFamilyId,
            AlbumPhotosExceptionMapper(repository)::invoke,
            AlbumPhotosFamilyIdRefresher(repository)::invoke,
            AlbumPhotosFetch(repository, token, albumId, cursor, limit, visibility)::invoke,
            SharedAlbumPhotosFetch(repository, token, albumId, cursor, limit, visibility)::invoke
        )
    }
}
