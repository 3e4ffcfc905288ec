/*
 * Runs one catch-up pass for original-photo requests, only when a user id, a non-blank access
 * token and a network connection are all present. Inside a pass, the family auto-consent responder
 * acts first; the inbox pending count is then stored, photographer uploads are resumed, and
 * finally available originals are downloaded with the token.
 */
package com.sysatra.feature.shared

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.network.NetworkMonitor
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton

/** 原图申请：已登录且在线时推进自动授权、刷新待处理数、补传与下载原图。 */
@Singleton
class OriginalRequestSync @Inject constructor(
    private val authTokenStore: AuthTokenStore,
    private val networkMonitor: NetworkMonitor,
    private val sharedAlbumRepository: SharedAlbumRepository,
    private val inboxPendingCountStore: InboxPendingCountStore,
    private val familyOriginalAutoConsentResponder: FamilyOriginalAutoConsentResponder,
    private val originalUploadService: OriginalUploadService,
    private val originalDownloadService: OriginalDownloadService,
) {
    /**
     * Set while a pass runs, so a concurrent call returns at once instead of waiting or queueing.
     */
    private val inFlight = AtomicBoolean(false)

    suspend fun refreshFromServerIfOnline() {
        val userId = authTokenStore.getUserId()
        if (userId.isNullOrBlank()) return
        val token = authTokenStore.getAccessToken()?.ifBlank { null } ?: return
        if (!networkMonitor.currentIsOnline()) return
        if (!inFlight.compareAndSet(false, true)) return
        try {
            familyOriginalAutoConsentResponder.processFamilyPending()
            // If listing fails, the stored pending count keeps its old value and the pass still
            // goes on to uploads and downloads.
            runCatching { sharedAlbumRepository.listOriginalRequests() }
                .getOrNull()
                ?.let { inbox -> inboxPendingCountStore.setOriginalPendingCount(inbox.pending.size) }
            originalUploadService.resumeAndDrainPhotographerUploads()
            originalDownloadService.drainAvailableOriginals(authToken = token)
        } finally {
            // Cleared in finally so a step that throws does not block every later pass.
            inFlight.set(false)
        }
    }
}
