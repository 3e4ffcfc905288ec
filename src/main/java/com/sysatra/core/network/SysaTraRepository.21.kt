package com.sysatra.core.network

import com.sysatra.core.model.AlbumActionOkResponse
import com.sysatra.core.model.AlbumInviteResponseDto
import com.sysatra.core.model.AlbumSharingStatusDto
import com.sysatra.core.model.CreateAlbumInviteRequest
import com.sysatra.core.model.CreateMpShareRequest
import com.sysatra.core.model.EmptyJsonBody
import com.sysatra.core.model.MpShareResponseDto
import com.sysatra.core.model.OriginalDownloadUrlsResponse
import com.sysatra.core.model.OriginalUploadResponseDto
import com.sysatra.core.model.RegeoBatchItem
import com.sysatra.core.model.RegeoBatchRequest
import com.sysatra.core.model.RegeoBatchResponse
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.HttpException

@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
    private val blobUploadClient: BlobUploadClient,
) {
    suspend fun searchRegeoBatch(items: List<RegeoBatchItem>): RegeoBatchResponse =
        withAuth { token ->
            try {
                // Only `HttpException` is translated here; any other failure propagates unchanged.
                api.searchRegeoBatch(bearer(token), RegeoBatchRequest(items = items))
            } catch (e: HttpException) {
                // 404: batch lookup not offered; 429/503: caller may retry, honouring Retry-After.
                when (e.code()) {
                    404 -> throw RegeoBatchUnavailableException(httpCode = 404)
                    // `retryAfterSeconds` is null when the header is absent or is not a plain
                    // integer, such as the HTTP-date form of Retry-After.
                    429, 503 -> throw RegeoBatchRetryException(
                        httpCode = e.code(),
                        retryAfterSeconds = e.response()?.headers()?.get("Retry-After")?.toLongOrNull(),
                    )
                }
                // Codes other than 404, 429 and 503 fall through the `when`, which has no `else`,
                // and are converted by the shared mapping instead.
                throw mapHttpException(e)
            }
        }

    suspend fun getOriginalDownloadUrls(requestId: String): OriginalDownloadUrlsResponse = withAuth { t ->
        api.getOriginalDownloadUrls(bearer(t), requestId)
    }

    suspend fun uploadOriginal(
        requestId: String,
        photoId: String,
        encryptedPackage: EncryptedBlobPackage,
    ): OriginalUploadResponseDto = withAuth { token ->
        val initPath = OriginalUploadApiPaths.uploadInit(requestId, photoId)
        val completePath = OriginalUploadApiPaths.uploadComplete(requestId, photoId)
        blobUploadClient.uploadEncryptedBlob(
            initPath = initPath,
            completePath = completePath,
            package_ = encryptedPackage,
            token = token,
        )
        // This result is built locally rather than read from the server. Reaching this line only
        // means the upload call did not throw.
        OriginalUploadResponseDto(photoId = photoId, status = "available", encryption = null)
    }

    /**
     * Marks an original-upload slot as unfulfillable.
     */
    suspend fun markOriginalUploadUnfulfillable(
        requestId: String,
        photoId: String,
    ): OriginalUploadResponseDto = withAuth { token ->
        api.markOriginalUploadUnfulfillable(
            authorization = bearer(token),
            requestId = requestId,
            photoId = photoId,
            request = EmptyJsonBody,
        )
    }

    /**
     * A null `bindingMode` is passed through unchanged in the request.
     */
    suspend fun createAlbumInvite(
        albumId: String,
        bindingMode: String? = null,
    ): AlbumInviteResponseDto = withAuth { token ->
        api.createAlbumInvite(
            authorization = bearer(token),
            albumId = albumId,
            request = CreateAlbumInviteRequest(bindingMode = bindingMode),
        )
    }

    suspend fun createAlbumMpShare(
        albumId: String,
        inviteToken: String,
    ): MpShareResponseDto = withAuth { token ->
        api.createAlbumMpShare(
            authorization = bearer(token),
            albumId = albumId,
            request = CreateMpShareRequest(inviteToken = inviteToken),
        )
    }

    suspend fun revokeAlbumInvite(albumId: String) {
        // The type argument is needed because the result is discarded, so nothing else fixes
        // `withAuth`'s type. This function returns Unit.
        withAuth<AlbumActionOkResponse> { token ->
            api.revokeAlbumInvite(authorization = bearer(token), albumId = albumId)
        }
    }

    suspend fun getAlbumSharingStatus(albumId: String): AlbumSharingStatusDto = withAuth { token ->
        api.getAlbumSharingStatus(authorization = bearer(token), albumId = albumId)
    }
}
