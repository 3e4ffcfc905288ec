package com.sysatra.feature.shared

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.ProfilePreferencesStore
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestStatus
import com.sysatra.core.network.BlobUploadClient
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.common.MediaStoreAlbumExporter
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex

@Singleton
class OriginalDownloadService @Inject constructor(
    private val sysaTraRepository: SysaTraRepository,
    private val originalRequestStore: OriginalRequestStore,
    private val originalImageCache: OriginalImageCache,
    private val blobUploadClient: BlobUploadClient,
    private val progressStore: OriginalDownloadProgressStore,
    private val profilePreferencesStore: ProfilePreferencesStore,
    private val authTokenStore: AuthTokenStore,
    private val savedFingerprintStore: OriginalSavedFingerprintStore,
    private val mediaStoreAlbumExporter: MediaStoreAlbumExporter,
    private val saveableSummary: dagger.Lazy<OriginalSaveableSummary>,
) {
    private val photoWriteMutex = Mutex()

    /** 자동 저장 대상인지 — outgoing + 요청자·로그인 사용자가 owner + 자동저장 ON. */
    suspend fun canAutoSave(request: OriginalRequestDto, owner: String): Boolean {
        if (owner.isBlank() || !request.isOutgoing) return false
        val requester = request.requesterUserId
        // Only a non-blank requester that differs from owner rejects; a null or blank requester
        // still passes.
        if (!requester.isNullOrBlank() && request.requesterUserId != owner) return false
        // The logged-in account must also be owner, so after an account switch the old owner's
        // requests never auto-save.
        if (authTokenStore.getUserId() != owner) return false
        return profilePreferencesStore.isOriginalAutoSaveEnabledFor(request.createdAt, owner)
    }

    /** 디스크 캐시에 원본이 있는지. */
    suspend fun hasCachedOriginal(fingerprintId: String): Boolean =
        originalImageCache.has(fingerprintId)

    /** 사진을 포토앱에 저장했는지 — 현재 사용자 기준. */
    suspend fun isSavedToPhotos(fingerprintId: String): Boolean =
        savedFingerprintStore.isAliveMarkedForCurrentUser(fingerprintId)

    suspend fun areSavedToPhotos(fingerprintIds: Collection<String>): Set<String> =
        savedFingerprintStore.aliveSavedAmong(fingerprintIds)

    /**
     * 다운로드 대기 중인 원본 수. outgoing 요청 가운데 배달 가능 상태
     * (AVAILABLE/DOWNLOADING/FULFILLED)인 요청의 사진 중 로컬 캐시에 없는 것을 센다.
     * albumId 가 주어지면 그 앨범의 요청만 본다. 요청끼리 fingerprint 가 겹쳐도
     * dedupe 하지 않는다.
     */
    suspend fun pendingDownloadCount(albumId: String? = null): Int {
        var count = 0
        originalRequestStore.allRequests().forEach { request ->
            if (!request.isOutgoing) return@forEach
            if (albumId != null && request.albumId != albumId) return@forEach
            val status = request.statusEnum()
            // This status set must stay the same as the one in canSaveRequestToPhotos.
            val isDeliverable = status == OriginalRequestStatus.AVAILABLE ||
                status == OriginalRequestStatus.DOWNLOADING ||
                status == OriginalRequestStatus.FULFILLED
            if (!isDeliverable) return@forEach
            // Counts per fingerprint, not per request: two AVAILABLE requests sharing one uncached
            // fingerprint add 2. Blank fingerprints are not filtered here.
            request.photoFingerprintIds().forEach { fp ->
                if (!hasCachedOriginal(fp)) count += 1
            }
        }
        return count
    }

    /**
     * 요청에서 포토앱에 저장할 수 있는 사진이 1장이라도 남았는지 — 아직 저장되지
     * 않았고 원본이 캐시되어 있으며, 라이브 모션이 필요하면 그것까지 캐시된 사진.
     */
    suspend fun canSaveRequestToPhotos(
        request: OriginalRequestDto,
    ): Boolean {
        val status = request.statusEnum()
        val deliverable = status == OriginalRequestStatus.AVAILABLE ||
            status == OriginalRequestStatus.DOWNLOADING ||
            status == OriginalRequestStatus.FULFILLED
        if (!deliverable) return false
        // Blank fingerprints are dropped first; if none remain, the result is false without a
        // store lookup.
        val fingerprints = request.photoFingerprintIds().filter { it.isNotBlank() }
        if (fingerprints.isEmpty()) return false
        // One batched lookup for the whole request instead of one query per fingerprint.
        val savedIds = areSavedToPhotos(fingerprints)
        // Stops at the first match. A photo that needs live motion counts only when its motion
        // part is cached too.
        return fingerprints.any { fp ->
            fp !in savedIds && hasCachedOriginal(fp) &&
                (!originalImageCache.expectsLiveMotion(fp) || originalImageCache.hasLiveMotion(fp))
        }
    }

    private companion object {
        const val TAG = "OriginalDownload"
    }
}
