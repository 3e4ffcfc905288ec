/*
 * Registers a minimal metadata fingerprint for a local photo with the server before an album is
 * created from it, and returns the server's fingerprint id or null.
 * resolveCreateAlbumSeedFingerprintId checks its inputs and the cloud-sync setting first.
 * registerMetadataPreflight then loads the local asset row, builds the DTO through
 * AlbumNewAlbumCreationPolicy and upserts it. Any failure along the way becomes null.
 */
package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.common.DeviceIdProvider
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore
import com.sysatra.core.network.SysaTraRepository
import java.time.Instant
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 새 앨범 생성 seed 경로의 메타데이터 fingerprint 등록만 담당.
 */
@Singleton
class AlbumMembershipFingerprintRegistrar @Inject constructor(
    private val repository: SysaTraRepository,
    private val database: SysaTraDatabase,
    private val deviceIdProvider: DeviceIdProvider,
    private val cloudSyncPreferenceStore: AlbumCloudSyncPreferenceStore,
) {
    private companion object {
        const val TAG = "AlbumFpRegistrar"
    }

    suspend fun shouldRegisterBeforeCreateAlbumSeed(): Boolean {
        // The mock-API flag is fixed to false here, so the cloud-sync preference alone decides.
        return AlbumNewAlbumCreationPolicy.isMetadataRegistrationEnabled(
            cloudSyncEnabled = cloudSyncPreferenceStore.isEnabled(),
            useMockApi = false,
        )
    }

    suspend fun resolveCreateAlbumSeedFingerprintId(
        proposedFingerprintId: String?,
        photoLocalId: String?,
    ): String? {
        // The proposed id is trimmed before sending, so " fp1 " becomes "fp1". Blank input returns
        // null before the preference store is read.
        val seedId = proposedFingerprintId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (!shouldRegisterBeforeCreateAlbumSeed()) return null
        val localId = photoLocalId?.takeIf { it.isNotBlank() } ?: return null
        return registerMetadataPreflight(localId, seedId)
    }

    suspend fun registerMetadataPreflight(localId: String, proposedFingerprintId: String): String? {
        // Local ids must parse as a Long, so "abc" yields null.
        val assetId = localId.toLongOrNull() ?: return null
        val dao = database.localAssetDao()
        val asset = dao.getById(assetId) ?: return null

        val dto = AlbumNewAlbumCreationPolicy.buildMinimalMetadataFingerprint(
            localAssetId = localId,
            deviceId = deviceIdProvider.deviceId(),
            takenAtIso = if (asset.dateTakenMillis > 0L) {
                // A timestamp of zero or less is sent as a null takenAt rather than 1970.
                Instant.ofEpochMilli(asset.dateTakenMillis).toString()
            } else {
                null
            },
            width = asset.width,
            height = asset.height,
            isVideo = asset.contentKindRaw == "video",
        )

        return runCatching {
            val response = repository.upsertFingerprintMetadata(proposedFingerprintId, dto)
            // A blank server id counts as no result.
            val finalId = response.id.takeIf { it.isNotBlank() }
            // The local row is rewritten only when the server assigned a different id.
            if (finalId != null && finalId != proposedFingerprintId) {
                database.localAssetDao().markSynced(assetId, finalId, System.currentTimeMillis())
            }
            finalId
        }.onFailure { throwable ->
            Log.w(TAG, "metadataRegister failed localId=$localId fp=$proposedFingerprintId", throwable)
        }.getOrNull()
    }
}
