package com.sysatra.core.network

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Family uploads use paths under "me/fingerprints/…" and album contributions use
 * "albums/$albumId/contribute/fingerprints/…". Each probe reuses the exact upload-init path of its
 * matching upload, so a path change must be made in both places.
 */
@Singleton
class SysaTraRepository @Inject constructor(
    private val blobUploadClient: BlobUploadClient,
) {
    /**
     * durationMs is passed through as clientDurationMs; only the share-video uploads send it.
     */
    suspend fun uploadEncryptedShareVideo(
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
        durationMs: Long,
    ): String = withAuth { accessToken ->
        blobUploadClient.uploadEncryptedBlob(
            initPath = "me/fingerprints/$fingerprintId/share-video/upload-init",
            completePath = "me/fingerprints/$fingerprintId/share-video/upload-complete",
            encryptedPackage = encryptedPackage,
            accessToken = accessToken,
            clientDurationMs = durationMs,
        )
    }

    /**
     * Unlike the family upload, this discards the client's returned String, so callers get Unit.
     */
    suspend fun contributeEncryptedShareVideo(
        albumId: String,
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
        durationMs: Long,
    ) {
        withAuth { accessToken ->
            blobUploadClient.uploadEncryptedBlob(
                initPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-video/upload-init",
                completePath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-video/upload-complete",
                encryptedPackage = encryptedPackage,
                accessToken = accessToken,
                clientDurationMs = durationMs,
            )
        }
    }

    /** Returns true when the server already has a share video for this fingerprint. */
    suspend fun probeFamilyShareVideoAlreadyPresent(fingerprintId: String): Boolean = withAuth { token ->
        blobUploadClient.probeShareUploadAlreadyPresent(
            initPath = "me/fingerprints/$fingerprintId/share-video/upload-init",
            accessToken = token,
        )
    }

    /**
     * Must keep the same init path as contributeEncryptedShareVideo so the probe checks the slot
     * that upload would fill.
     */
    suspend fun probeContributeShareVideoAlreadyPresent(albumId: String, fingerprintId: String): Boolean =
        withAuth { token ->
            blobUploadClient.probeShareUploadAlreadyPresent(
                initPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/share-video/upload-init",
                accessToken = token,
            )
        }

    /**
     * Uploads the encrypted live motion clip for this fingerprint and returns the upload client's result.
     */
    suspend fun uploadEncryptedLiveMotion(
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
    ): String = withAuth { accessToken ->
        blobUploadClient.uploadEncryptedBlob(
            initPath = "me/fingerprints/$fingerprintId/live-motion/upload-init",
            completePath = "me/fingerprints/$fingerprintId/live-motion/upload-complete",
            encryptedPackage = encryptedPackage,
            accessToken = accessToken,
        )
    }

    /**
     * No clientDurationMs is sent for live motion, and the upload result is dropped, as in the
     * share-video contribution.
     */
    suspend fun contributeEncryptedLiveMotion(
        albumId: String,
        fingerprintId: String,
        encryptedPackage: EncryptedBlobPackage,
    ) {
        withAuth { accessToken ->
            blobUploadClient.uploadEncryptedBlob(
                initPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/live-motion/upload-init",
                completePath = "albums/$albumId/contribute/fingerprints/$fingerprintId/live-motion/upload-complete",
                encryptedPackage = encryptedPackage,
                accessToken = accessToken,
            )
        }
    }

    /** Returns true when the server already has Live Motion for this fingerprint. */
    suspend fun probeFamilyLiveMotionAlreadyPresent(fingerprintId: String): Boolean = withAuth { token ->
        blobUploadClient.probeShareUploadAlreadyPresent(
            initPath = "me/fingerprints/$fingerprintId/live-motion/upload-init",
            accessToken = token,
        )
    }

    /**
     * Must keep the same init path as contributeEncryptedLiveMotion.
     */
    suspend fun probeContributeLiveMotionAlreadyPresent(albumId: String, fingerprintId: String): Boolean =
        withAuth { token ->
            blobUploadClient.probeShareUploadAlreadyPresent(
                initPath = "albums/$albumId/contribute/fingerprints/$fingerprintId/live-motion/upload-init",
                accessToken = token,
            )
        }

}
