/*
 * Answers the pinned-cover lookup from the current user's stored cover asset id, returning null
 * for a blank album id or a blank stored value.
 */
package com.sysatra.feature.albums

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.feature.shared.AlbumPinnedCoverSource
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumLocalMetaPinnedCoverSource @Inject constructor(
    private val localMetaStore: AlbumLocalMetaStore,
    private val authTokenStore: AuthTokenStore,
) : AlbumPinnedCoverSource {
    override suspend fun pinnedLocalAssetId(albumId: String): String? {
        if (albumId.isBlank()) return null
        // A missing user id becomes empty, so the store skips the scoped key and reads only the
        // legacy album-only cover.
        val userId = authTokenStore.getUserId().orEmpty()
        return localMetaStore.coverLocalAssetId(userId, albumId)?.takeIf { it.isNotBlank() }
    }
}
