/*
 * Fetches one page of album photos through the shared album endpoint, which needs no family id,
 * with the captured token, album id, cursor, limit and visibility.
 */
package com.sysatra.core.network

import com.sysatra.core.model.AlbumPhotosPageDto

internal class SharedAlbumPhotosFetch(
    private val repository: SysaTraRepository,
    private val token: String,
    private val albumId: String,
    private val cursor: String?,
    private val limit: Int,
    private val visibility: String
) {
    suspend operator fun invoke(): AlbumPhotosPageDto =
        repository.api.listSharedAlbumPhotos(
            repository.bearer(token),
            albumId,
            cursor,
            limit,
            visibility
        )
}
