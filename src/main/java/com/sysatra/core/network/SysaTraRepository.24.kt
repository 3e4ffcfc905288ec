package com.sysatra.core.network

import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.AlbumPoliciesDto
import com.sysatra.core.model.CloudShareAlbumReleaseResponseDto
import com.sysatra.core.model.EmptyJsonBody
import com.sysatra.core.model.PhotographerOriginalUploadListResponse
import com.sysatra.core.model.PhotographerOriginalUploadPhotoRevokeResponseDto
import com.sysatra.core.model.PhotographerOriginalUploadRevokeResponseDto
import com.sysatra.core.model.UpdateAlbumRequest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * One shared instance; each call gets its token from withAuth and sends it through bearer.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
) {

    suspend fun releaseCloudSharePhotosForAlbum(
        albumId: String,
    ): CloudShareAlbumReleaseResponseDto =
        withAuth { token ->
            api.releaseCloudSharePhotosForAlbum(bearer(token), albumId, EmptyJsonBody)
        }

    suspend fun listPhotographerOriginalUploads(): PhotographerOriginalUploadListResponse =
        withAuth { token ->
            api.listPhotographerOriginalUploads(bearer(token))
        }

    suspend fun revokePhotographerOriginalUpload(
        requestId: String,
    ): PhotographerOriginalUploadRevokeResponseDto =
        withAuth { token ->
            api.revokePhotographerOriginalUpload(bearer(token), requestId, EmptyJsonBody)
        }

    /**
     * Unlike the request-level revoke, this call sends no EmptyJsonBody; the photo is identified
     * by requestId and photoId.
     */
    suspend fun revokePhotographerOriginalUploadPhoto(
        requestId: String,
        photoId: String,
    ): PhotographerOriginalUploadPhotoRevokeResponseDto =
        withAuth { token ->
            api.revokePhotographerOriginalUploadPhoto(bearer(token), requestId, photoId)
        }

    suspend fun leaveSharedAlbum(albumId: String) {
        // The response is discarded, so callers get Unit and only a thrown exception signals
        // failure.
        withAuth { token -> api.leaveSharedAlbum(bearer(token), albumId, EmptyJsonBody) }
    }

    /** @return `true` if the backend reports that the family share was notified. */
    suspend fun notifyFamilyShare(albumId: String): Boolean =
        withAuth { token -> api.notifyFamilyShare(bearer(token), albumId, EmptyJsonBody).notified }

    /** @return `true` if the backend reports that the group share was notified. */
    suspend fun notifyGroupShare(albumId: String): Boolean =
        withAuth { token -> api.notifyGroupShare(bearer(token), albumId, EmptyJsonBody).notified }

    /**
     * Every field defaults to null, so callers pass only what they change; omitted fields go into
     * UpdateAlbumRequest as null.
     */
    suspend fun updateAlbum(
        albumId: String,
        title: String? = null,
        visibility: String? = null,
        policies: AlbumPoliciesDto? = null,
    ): AlbumDto = withAuth { token ->
        api.updateAlbum(
            bearer(token),
            albumId,
            UpdateAlbumRequest(title = title, visibility = visibility, policies = policies),
        )
    }

    /**
     * No endpoint is called here directly; signing out goes through clearSessionLogged with the
     * "user_sign_out" label.
     */
    suspend fun signOut() {
        clearSessionLogged("user_sign_out")
    }
}
