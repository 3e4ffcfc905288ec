/*
 * Fetches album detail through the shared album endpoint, which takes no family id, using the
 * captured token, album id and visibility.
 */
package com.sysatra.core.network

import com.sysatra.core.model.AlbumDetailDto

internal class SharedAlbumDetailFetch(
    private val repository: SysaTraRepository,
    private val token: String,
    private val albumId: String,
    private val visibility: String
) {
    suspend operator fun invoke(): AlbumDetailDto =
        repository.api.getSharedAlbumDetail(repository.bearer(token), albumId, visibility)
}
