package com.sysatra.core.network

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.ApplySceneMutationsRequest
import com.sysatra.core.model.ApplySceneMutationsResponse
import com.sysatra.core.model.PublishPersonTagItemDto
import com.sysatra.core.model.PublishPersonTagsRequest
import com.sysatra.core.model.PublishPersonTagsResponse
import com.sysatra.core.model.RestorationJobDto
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
    private val tokenStore: AuthTokenStore,
    private val blobUploadClient: BlobUploadClient,
) {
    /**
     * Unlike the restoration calls, upload failures here are not passed through mapHttpException.
     */
    suspend fun uploadOriginalLiveMotion(requestId: String, photoId: String, encryptedPackage: EncryptedBlobPackage) {
        withAuth { token ->
            blobUploadClient.uploadEncryptedBlob(
                OriginalUploadApiPaths.liveMotionUploadInit(requestId, photoId),
                OriginalUploadApiPaths.liveMotionUploadComplete(requestId, photoId),
                encryptedPackage,
                token,
            )
        }
    }
    suspend fun applySceneMutations(body: ApplySceneMutationsRequest): ApplySceneMutationsResponse = withAuth { token ->
        api.applySceneMutations(bearer(token), body)
    }
    suspend fun publishAlbumPersonTags(albumId: String, tags: List<PublishPersonTagItemDto>): PublishPersonTagsResponse = withAuth { token ->
        api.publishAlbumPersonTags(bearer(token), albumId, PublishPersonTagsRequest(tags))
    }
    /**
     * Returns only the family id; the token from withFamily is ignored.
     */
    suspend fun requireFamilyId(): String = withFamily { f, _ -> f }
    /**
     * The image is always labelled image/jpeg in a part named "file", whatever jpegData actually
     * holds.
     */
    suspend fun createRestorationToolJob(jpegData: ByteArray, tool: String, scanId: String, idempotencyKey: String, parentJobId: String? = null, forceColorize: Boolean = false, preserveWarmth: Boolean = true, faceMode: String = "natural", upscaleFactor: Int = 2, filename: String): RestorationJobDto = withFamily { f,t ->
        val imageBody = jpegData.toRequestBody("image/jpeg".toMediaType())
        // Only HttpException goes through mapHttpException; other failures, such as IO errors,
        // propagate unchanged.
        try {
            api.createRestorationToolJob(bearer(t), f, scanId, idempotencyKey, parentJobId, tool, forceColorize,
                MultipartBody.Part.createFormData("file", filename, imageBody), preserveWarmth, faceMode, upscaleFactor)
        } catch (e: HttpException) { throw mapHttpException(e) }
    }
    suspend fun getRestorationJob(jobId: String): RestorationJobDto = withFamily { f,t ->
        try { api.getRestorationJob(bearer(t), f, jobId) } catch (e: HttpException) { throw mapHttpException(e) }
    }
    suspend fun cancelRestorationJob(jobId: String): RestorationJobDto = withFamily { f,t ->
        try { api.cancelRestorationJob(bearer(t), f, jobId) } catch (e: HttpException) { throw mapHttpException(e) }
    }
    suspend fun downloadRestorationArtifact(relativePath: String): ByteArray = withAuth { t ->
        val url = resolveArtifactUrl(relativePath)
        // use closes the response body after its bytes are read, even if reading throws. The whole
        // artifact is held in memory.
        try { api.downloadAuthorized(url, bearer(t)).use { it.bytes() } } catch (e: HttpException) { throw mapHttpException(e) }
    }
    suspend fun restoreSession(): Boolean {
        val access = tokenStore.getAccessToken()
        val refresh = tokenStore.getRefreshToken()
        // Blank tokens count as missing.
        if (access.isNullOrBlank() && refresh.isNullOrBlank()) return false
        // A stored access token counts as a session without any network check or expiry test.
        if (!access.isNullOrBlank()) return true
        // Only a refresh token is stored: try to obtain a new access token.
        if (refreshTokensInternal()) return true
        // The store is read again instead of reusing refresh, so whatever the refresh attempt left
        // behind decides the result. A failed refresh still reports a session while a refresh
        // token remains.
        return !tokenStore.getRefreshToken().isNullOrBlank()
    }
}
