package com.sysatra.core.network

import com.sysatra.core.model.AcceptAlbumInviteRequest
import com.sysatra.core.model.AddAlbumPhotosRequest
import com.sysatra.core.model.AddAlbumPhotosResponse
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.SetAlbumCoverRequest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds no state beyond api, and each call gets its token inside withAuth.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi
) {

    /**
     * The invite token goes in the request body, while the token withAuth supplies is the one
     * passed through bearer().
     */
    suspend fun acceptAlbumInvite(token: String) =
        withAuth { authToken -> api.acceptAlbumInvite(bearer(authToken), AcceptAlbumInviteRequest(token)) }

    /**
     * Add photos to an album by [AlbumDto.id]. Returns the added count.
     */
    suspend fun addPhotosToAlbum(albumId: String, fingerprintIds: List<String>): Int =
        addPhotosToAlbumResult(albumId, fingerprintIds).added

    /**
     * Returns the full response, while addPhotosToAlbum keeps only its added count. An empty list
     * is sent as-is, with no local check.
     */
    suspend fun addPhotosToAlbumResult(
        albumId: String,
        fingerprintIds: List<String>
    ): AddAlbumPhotosResponse = addAlbumPhotos(
        albumId,
        AddAlbumPhotosRequest(fingerprintIds = fingerprintIds)
    )

    suspend fun addAlbumPhotos(
        albumId: String,
        request: AddAlbumPhotosRequest
    ): AddAlbumPhotosResponse = withAuth { token ->
        api.addAlbumPhotosById(bearer(token), albumId, request)
    }

    /**
     * Same shape as the add path, but routed to api.contributeAlbumPhotos with the same request
     * type.
     */
    suspend fun contributePhotosToAlbum(albumId: String, fingerprintIds: List<String>): Int =
        contributePhotosToAlbumResult(albumId, fingerprintIds).added

    suspend fun contributePhotosToAlbumResult(
        albumId: String,
        fingerprintIds: List<String>
    ): AddAlbumPhotosResponse = contributeAlbumPhotos(
        albumId,
        AddAlbumPhotosRequest(fingerprintIds = fingerprintIds)
    )

    suspend fun contributeAlbumPhotos(
        albumId: String,
        request: AddAlbumPhotosRequest
    ): AddAlbumPhotosResponse = withAuth { token ->
        api.contributeAlbumPhotos(bearer(token), albumId, request)
    }

    /** Delete an album by [AlbumDto.id]. */
    suspend fun deleteAlbum(albumId: String) {
        // A block body makes this return Unit whatever withAuth yields.
        withAuth { token -> api.deleteAlbumById(bearer(token), albumId) }
    }

    /** Remove the given fingerprints' membership from an album. Returns removed count. */
    suspend fun removePhotosFromAlbum(albumId: String, fingerprintIds: List<String>): Int = withAuth { token ->
        api.removeAlbumPhotosById(bearer(token), albumId, AddAlbumPhotosRequest(fingerprintIds)).removed
    }

    /** Contribute-user variant of [removePhotosFromAlbum]. Returns removed count. */
    suspend fun contributeRemovePhotosFromAlbum(albumId: String, fingerprintIds: List<String>): Int = withAuth { token ->
        api.contributeRemoveAlbumPhotos(bearer(token), albumId, AddAlbumPhotosRequest(fingerprintIds)).removed
    }

    /** Set the given member photo as the album cover. */
    suspend fun setAlbumCover(albumId: String, fingerprintId: String): AlbumDto = withAuth { token ->
        api.setAlbumCover(bearer(token), albumId, SetAlbumCoverRequest(fingerprintId))
    }

}
