/*
 * Automatically approves pending original-photo requests addressed to the signed-in photographer,
 * either because the album is pre-approved or because the family-consent switch is on and the
 * album is family-visible. processFamilyPending needs a user id and access token, then reads
 * pending requests from the request store. It decides each one with shouldAutoConsent, and for
 * approved ones posts the approval, queues the upload and appends an in-app message. An atomic
 * flag stops overlapping runs, and a failure on one request is logged before the loop moves on.
 */
package com.sysatra.feature.shared

import android.util.Log
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.InAppMessageStore
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.model.OriginalRequestStatus
import com.sysatra.core.model.RespondOriginalRequestBody
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 自动同意摄影师的原片请求（预先同意模式，或亲友同意开关 + 亲友可见相册）。
 */
@Singleton
class FamilyOriginalAutoConsentResponder
    @Inject
    constructor(
        private val authTokenStore: AuthTokenStore,
        private val consentStore: FamilyOriginalConsentStore,
        private val sharedAlbumRepository: SharedAlbumRepository,
        private val originalRequestStore: OriginalRequestStore,
        private val originalUploadService: OriginalUploadService,
        private val detailSnapshotStore: AlbumDetailSnapshotStore,
        private val messageStore: InAppMessageStore,
    ) {
        // A call that finds this already true returns at once rather than waiting, so its requests
        // wait for a later run.
        private val inFlight = AtomicBoolean(false)

        suspend fun processFamilyPending() {
            val userId = authTokenStore.getUserId()
            if (userId.isNullOrBlank()) return
            val token = authTokenStore.getAccessToken()
            if (token.isNullOrBlank()) return
            // Taken only after the credential checks, so those early returns never leave the flag
            // set; from here the finally block must clear it.
            if (!inFlight.compareAndSet(false, true)) return
            try {
                consentStore.ensureLoadedFromDisk()
                // Its return value is ignored; it runs before pending requests are read from
                // originalRequestStore on the next line.
                sharedAlbumRepository.listOriginalRequests()
                val pending = originalRequestStore.pendingForPhotographer()
                if (pending.isEmpty()) return
                // Read once per run, so toggling consent mid-loop does not change decisions
                // already in this pass.
                val familyConsent = consentStore.cachedEnabled()
                for (request in pending) {
                    // Re-checks status per request and skips anything not PENDING.
                    if (request.statusEnum() != OriginalRequestStatus.PENDING) continue
                    val snapshot = detailSnapshotStore.load(request.albumId)
                    val mode = snapshot?.originalMode
                    val familyAudience = isFamilyAudience(request.albumId)
                    val requesterId = effectiveRequesterUserId(request)
                    // Example: mode "PRE_APPROVED" with consent off gives true; mode null with
                    // consent on and family audience gives true; a blank requester gives false in
                    // every case.
                    val shouldAutoApprove = shouldAutoConsent(
                        originalMode = mode,
                        familyAudience = familyAudience,
                        familyConsentEnabled = familyConsent,
                        requesterUserId = requesterId,
                    )
                    if (!shouldAutoApprove) {
                        logI(
                            "auto_consent_skip request=${request.requestId} mode=${mode ?: "nil"} " +
                                "familyAudience=$familyAudience consent=$familyConsent " +
                                "requesterMissing=${requesterId.isNullOrBlank()}",
                        )
                        continue
                    }
                    try {
                        sharedAlbumRepository.respondToRequest(
                            requestId = request.requestId,
                            body = RespondOriginalRequestBody(action = "approve"),
                        )
                    } catch (e: Exception) {
                        logE("auto_consent_respond_failed request=${request.requestId}", e)
                        continue
                    }
                    try {
                        val approved = originalRequestStore.allRequests()
                            .firstOrNull { it.requestId == request.requestId } ?: continue
                        logI("auto_consent_approved request=${request.requestId} mode=${mode ?: "nil"}")
                        originalUploadService.enqueueAndScheduleDrain(approved)
                        // Example: photoCount 0 with 3 fingerprints gives 3; both zero gives 1, so
                        // the message never reports zero photos.
                        val photoCount = maxOf(
                            request.photoCount,
                            request.photoFingerprintIds().size,
                            MIN_PHOTO_COUNT,
                        )
                        messageStore.appendFamilyOriginalAutoShared(
                            requestId = request.requestId,
                            albumId = request.albumId,
                            albumTitle = request.albumTitle ?: DEFAULT_ALBUM_TITLE,
                            requesterName = request.counterparty.displayName,
                            photoCount = photoCount,
                        )
                    } catch (e: Exception) {
                        // Upload and message failures reuse the respond-failure text, so the log
                        // alone does not show which step failed.
                        logE("auto_consent_respond_failed request=${request.requestId}", e)
                    }
                }
            } finally {
                // Runs on every exit path, including the early return on an empty list.
                inFlight.set(false)
            }
        }

        // Visibility matches case-insensitively, so "Family" counts; a missing snapshot means not
        // family.
        private suspend fun isFamilyAudience(albumId: String): Boolean {
            val snapshot = detailSnapshotStore.load(albumId) ?: return false
            return snapshot.visibility.equals("family", ignoreCase = true) ||
                snapshot.sharedWithFamily
        }

        companion object {
            private const val TAG = "original.autoConsent"
            private const val MIN_PHOTO_COUNT = 1
            private const val DEFAULT_ALBUM_TITLE = "相册"

            /**
             * Uses requesterUserId when non-blank, otherwise the counterparty id; returns null
             * when both are blank.
             */
            fun effectiveRequesterUserId(request: OriginalRequestDto): String? =
                request.requesterUserId?.takeIf { it.isNotBlank() }
                    ?: request.counterparty.userId.takeIf { it.isNotBlank() }

            /**
             * The requester check comes first, so even a pre-approved album is refused without a
             * requester id.
             */
            fun shouldAutoConsent(
                originalMode: String?,
                familyAudience: Boolean,
                familyConsentEnabled: Boolean,
                requesterUserId: String?,
            ): Boolean {
                if (requesterUserId.isNullOrBlank()) return false
                if (originalMode.equals("pre_approved", ignoreCase = true)) return true
                if (familyConsentEnabled && familyAudience) return true
                return false
            }

            /**
             * runCatching stops a failure inside Log, such as the unmocked stub in plain JVM
             * tests, from escaping the caller.
             */
            private fun logI(message: String) {
                runCatching { Log.i(TAG, message) }
            }

            private fun logE(
                message: String,
                error: Throwable,
            ) {
                runCatching { Log.e(TAG, message, error) }
            }
        }
    }
