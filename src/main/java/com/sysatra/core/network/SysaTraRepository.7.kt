package com.sysatra.core.network

import com.sysatra.core.model.BlobUploadInitResponse
import com.sysatra.core.model.FingerprintBatchRequest
import com.sysatra.core.model.FingerprintBatchResponse
import com.sysatra.core.model.FingerprintMetadataUpsertResponse
import com.sysatra.core.model.ShareUploadFingerprintDto
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SysaTraRepository @Inject constructor(
    private val api: SysaTraApi,
    private val blobUploadClient: BlobUploadClient,
) {
    suspend fun uploadFingerprintBatch(body: FingerprintBatchRequest): FingerprintBatchResponse =
        withFamily { familyId, token -> api.uploadFingerprintBatch(bearer(token), familyId, body) }

    suspend fun contributeFingerprintBatch(
        albumId: String,
        body: FingerprintBatchRequest,
    ): FingerprintBatchResponse =
        withAuth { token -> api.contributeFingerprintBatch(bearer(token), albumId, body) }

    suspend fun upsertFingerprintMetadata(
        fingerprintId: String,
        fingerprint: ShareUploadFingerprintDto,
    ): FingerprintMetadataUpsertResponse =
        withAuth { token -> api.upsertFingerprintMetadata(bearer(token), fingerprintId, fingerprint) }

    /**
     * Album contributions are keyed by albumId in the path rather than by family, and the upload
     * result is not passed back to the caller.
     */
    suspend fun contributeEncryptedShareImage(
        albumId: String,
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
        fingerprint: ShareUploadFingerprintDto? = null,
    ) {
        withAuth { token ->
            blobUploadClient.uploadEncryptedBlob(
                uploadInitPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-image/upload-init",
                uploadCompletePath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-image/upload-complete",
                encryptedPackage = encryptedPackage,
                bearerToken = token,
                fingerprint = fingerprint,
            )
        }
    }

    /**
     * Probes the same upload-init path that contributeEncryptedShareImage uploads through, so the
     * two path strings must change together.
     */
    suspend fun probeContributeShareUploadAlreadyPresent(
        albumId: String,
        fingerprintId: String,
    ): Boolean = withAuth { token ->
        blobUploadClient.probeShareUploadAlreadyPresent(
            uploadInitPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-image/upload-init",
            bearerToken = token,
        )
    }

    /**
     * Uses the caller's own "me" paths and returns the String result of the upload.
     */
    suspend fun uploadEncryptedShareImage(
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
        fingerprint: ShareUploadFingerprintDto? = null,
    ): String = withAuth { token ->
        blobUploadClient.uploadEncryptedBlob(
            uploadInitPath = "me/fingerprints/$fingerprintId/share-image/upload-init",
            uploadCompletePath = "me/fingerprints/$fingerprintId/share-image/upload-complete",
            encryptedPackage = encryptedPackage,
            bearerToken = token,
            fingerprint = fingerprint,
        )
    }

    /**
     * Reads only shouldSkipPut from the same init probe, so there is a single init request and no
     * separate presence call.
     */
    suspend fun probeFamilyShareUploadAlreadyPresent(
        fingerprintId: String,
    ): Boolean = probeFamilyShareUploadInit(fingerprintId).shouldSkipPut

    /**
     * Returns the whole init response, so callers can see more than the skip flag from one
     * request.
     */
    suspend fun probeFamilyShareUploadInit(
        fingerprintId: String,
    ): BlobUploadInitResponse = withAuth { token ->
        blobUploadClient.probeShareUploadInit(
            uploadInitPath = "me/fingerprints/$fingerprintId/share-image/upload-init",
            bearerToken = token,
        )
    }
}
