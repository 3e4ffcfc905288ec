/*
 * Holds the token, album id and visibility for a family-scoped album detail request, and sends it
 * for whatever family id each call supplies.
 */
package com.sysatra.core.network

import com.sysatra.core.model.AlbumDetailDto

internal class AlbumDetailFetch(
    private val repository: SysaTraRepository,
    private val token: String,
    private val albumId: String,
    private val visibility: String
) {
    suspend operator fun invoke(familyId: String): AlbumDetailDto =
        repository.api.getAlbumDetail(repository.bearer(token), familyId, albumId, visibility)
}
