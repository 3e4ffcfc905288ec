package com.sysatra.feature.shared

import com.sysatra.core.common.DeviceIdProvider
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.model.ShareUploadFingerprintDto
import com.sysatra.core.network.NetworkMonitor
import com.sysatra.feature.common.TransferSyncCircuitBreaker
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class AlbumShareImageDrain @Inject constructor(
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val networkMonitor: NetworkMonitor,
    private val database: SysaTraDatabase,
    private val deviceIdProvider: DeviceIdProvider,
) {
    private companion object

    private class ShareUploadInflight {
        private val mutex = Mutex()
        private val keys = mutableSetOf<String>()
        /**
         * Returns false when the key is already in flight, so a second caller can skip it; each
         * true result must be paired with end.
         */
        suspend fun begin(key: String): Boolean = mutex.withLock { keys.add(key) }
        suspend fun end(key: String) = mutex.withLock { keys.remove(key); Unit }
    }

    suspend fun isContributorAlbum(albumId: String): Boolean {
        val snap = detailSnapshotStore.load(albumId)
        // The qualified name reaches the top-level function rather than this member.
        return com.sysatra.feature.shared.isContributorAlbum(albumId, snap, contributeTargetStore)
    }

    /**
     * A non-numeric or unknown localId still yields a fingerprint carrying only localId and
     * deviceId, with width and height 0 and isVideo false.
     */
    private suspend fun buildShareUploadFingerprint(localId: String): ShareUploadFingerprintDto {
        val localIdLong = localId.toLongOrNull()
        val entity = if (localIdLong != null) database.localAssetDao().getById(localIdLong) else null
        // Blank hashes are sent as null rather than as empty strings.
        val pHash = entity?.pHash?.takeIf { it.isNotBlank() }
        // clipModelId is set only together with an embedding; takenAt only for positive millis, as
        // ISO-8601 UTC, so 0 gives null.
        return ShareUploadFingerprintDto(
            localId = localId,
            deviceId = deviceIdProvider.deviceId(),
            pHash = pHash,
            exifHash = entity?.exifHash?.takeIf { it.isNotBlank() },
            clipEmbeddingB64 = entity?.clipEmbedding?.let { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) },
            clipModelId = entity?.clipEmbedding?.let { "cnclip_vitl_v1" },
            takenAt = entity?.dateTakenMillis?.takeIf { it > 0L }?.let { java.time.Instant.ofEpochMilli(it).toString() },
            latitude = entity?.latitude,
            longitude = entity?.longitude,
            width = entity?.width ?: 0,
            height = entity?.height ?: 0,
            isVideo = entity?.contentKindRaw == "video"
        )
    }

    // Draining needs a connection and a closed transfer circuit breaker.
    private fun canDrain(): Boolean = networkMonitor.currentIsOnline() && !TransferSyncCircuitBreaker.isOpen()

}
