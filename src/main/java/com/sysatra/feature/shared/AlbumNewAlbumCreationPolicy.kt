package com.sysatra.feature.shared

import com.sysatra.core.model.ShareUploadFingerprintDto

/**
 * 새 앨범 생성용 policy.
 * invitation/preset/backfill 로직은 포함하지 않음.
 */
object AlbumNewAlbumCreationPolicy {

    /**
     * 대표 사진의 create seed 값. 메타데이터 등록이 켜져 있고 사진이며 fingerprint가 비어 있지 않을 때만 반환.
     */
    fun serverSeedForRepresentative(
        isVideo: Boolean,
        localFingerprintId: String?,
        metadataRegistrationEnabled: Boolean,
    ): String? {
        // Disabled registration wins over everything else. Videos never get a seed, and a blank
        // fingerprint counts as absent.
        if (!metadataRegistrationEnabled) return null
        if (isVideo) return null
        return localFingerprintId?.takeIf { it.isNotBlank() }
    }

    /**
     * 온라인 + 메타데이터 등록 켜짐 + 사진 대표인데 seed가 없으면 생성 차단.
     */
    fun shouldBlockRepresentativeForMissingPhotoFingerprint(
        isOnline: Boolean,
        isVideo: Boolean,
        serverSeedFingerprintId: String?,
        metadataRegistrationEnabled: Boolean,
    ): Boolean {
        // Offline, disabled registration or a video never blocks. Otherwise a null or blank seed
        // blocks.
        if (!isOnline || !metadataRegistrationEnabled || isVideo) return false
        return serverSeedFingerprintId.isNullOrBlank()
    }

    fun buildMinimalMetadataFingerprint(
        localAssetId: String,
        deviceId: String,
        takenAtIso: String?,
        width: Int,
        height: Int,
        isVideo: Boolean,
    ): ShareUploadFingerprintDto {
        // The arguments are positional, so the nulls must stay in the constructor's order. Only
        // id, device, taken time, size and the video flag are filled.
        return ShareUploadFingerprintDto(
            localAssetId,
            deviceId,
            null,
            null,
            null,
            null,
            null,
            takenAtIso,
            null,
            null,
            width,
            height,
            isVideo,
        )
    }

    /**
     * A mock API always disables registration, whatever the sync setting.
     */
    fun isMetadataRegistrationEnabled(cloudSyncEnabled: Boolean, useMockApi: Boolean): Boolean {
        return cloudSyncEnabled && !useMockApi
    }
}
