/*
 * Works out which photos the given user can still save from original requests they made. A request
 * counts when it is outgoing or its trimmed requester id equals the user id. Each photo in it is
 * then judged by OriginalSaveableSummaryLogic using its status, dismissal, earlier saves, cache
 * state, pending live motion, download TTL and per-photo availability. The public methods run this
 * over every stored request and return a de-duplicated id list, per-album counts, or a total.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.OriginalRequestDto
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 사용자가 요청자인 원본 요청 중 "아직 저장 가능한" 사진을 집계한다.
 */
@Singleton
class OriginalSaveableSummary @Inject constructor(
    private val originalRequestStore: OriginalRequestStore,
    private val originalImageCache: OriginalImageCache,
    private val savedFingerprintStore: OriginalSavedFingerprintStore,
    private val dismissStore: OriginalSaveableBannerDismissStore,
) {
    data class AlbumSummary(
        val albumId: String,
        val albumTitle: String,
        val photoCount: Int,
    )

    suspend fun allSaveableFingerprintIds(userId: String): List<String> {
        if (userId.isBlank()) return emptyList()
        /**
         * The linked set keeps first-seen order and drops ids that appear in more than one
         * request.
         */
        val out = linkedSetOf<String>()
        originalRequestStore.allRequests().forEach { request ->
            if (!isRequesterRequest(request, userId)) return@forEach
            out += saveableFingerprintIds(request, userId)
        }
        return out.toList()
    }

    suspend fun saveableAlbums(userId: String): List<AlbumSummary> {
        if (userId.isBlank()) return emptyList()
        // Maps album id to a pair of title and running photo count.
        val byAlbum = linkedMapOf<String, Pair<String, Int>>()
        originalRequestStore.allRequests().forEach { request ->
            if (!isRequesterRequest(request, userId)) return@forEach
            val ids = saveableFingerprintIds(request, userId)
            if (ids.isEmpty()) return@forEach
            val existing = byAlbum[request.albumId]
            // The latest request's title replaces the stored one, and a null or blank title
            // becomes empty. Counts add up across requests, so 2 and 3 saveable ids in one album
            // give 5.
            byAlbum[request.albumId] = (request.albumTitle?.takeIf { it.isNotBlank() }
                ?: "")
                .let { title -> title to ((existing?.second ?: 0) + ids.size) }
        }
        // The sort is stable, so albums with equal counts keep their first-seen order.
        return byAlbum.map { (albumId, data) ->
            AlbumSummary(albumId = albumId, albumTitle = data.first, photoCount = data.second)
        }.sortedByDescending { it.photoCount }
    }

    /**
     * Counts are summed per request without de-duplication, so an id saveable in two requests
     * counts twice here but appears once in allSaveableFingerprintIds.
     */
    suspend fun totalSaveablePhotoCount(userId: String): Int =
        saveableAlbums(userId).sumOf { it.photoCount }

    private fun isRequesterRequest(request: OriginalRequestDto, userId: String): Boolean {
        // Outgoing requests qualify whatever requesterUserId holds.
        if (request.isOutgoing) return true
        // Only the stored id is trimmed, and userId is compared exactly as given.
        val requesterUserId = request.requesterUserId?.trim().orEmpty()
        return requesterUserId.isNotEmpty() && requesterUserId == userId
    }

    suspend fun saveableFingerprintIds(request: OriginalRequestDto, userId: String): List<String> {
        if (!isRequesterRequest(request, userId)) return emptyList()
        if (!OriginalSaveableSummaryLogic.isSaveableStatus(request.statusEnum())) return emptyList()
        val fingerprintIds = request.photoFingerprintIds().filter { it.isNotBlank() }
        if (fingerprintIds.isEmpty()) return emptyList()
        // These lookups run once per request to build sets for membership checks in the filter
        // below.
        val dismissed = dismissStore.dismissedAmong(userId, fingerprintIds)
        val previouslySaved = savedFingerprintStore.aliveSavedAmong(fingerprintIds)
        val onDevice = originalImageCache.cachedAmong(fingerprintIds)
        val awaitingRemoteLive = fingerprintIds.filter { originalImageCache.expectsLiveMotion(it) }.toSet()
        // Motion counts as pending only when it is expected but not yet present.
        val liveReady = fingerprintIds.filter { originalImageCache.hasLiveMotion(it) }.toSet()
        // The filter keeps the request's own order of fingerprint ids.
        return fingerprintIds.filter { fingerprintId ->
            OriginalSaveableSummaryLogic.isFingerprintSaveable(
                fingerprintId = fingerprintId,
                dismissed = fingerprintId in dismissed,
                alreadySaved = fingerprintId in previouslySaved,
                cached = fingerprintId in onDevice,
                liveMotionPending = fingerprintId in awaitingRemoteLive && fingerprintId !in liveReady,
                ttlExpired = request.isDownloadTtlExpired(),
                status = request.statusEnum(),
                availableForDownload = request.isPhotoAvailableForDownload(fingerprintId),
                unfulfillable = request.isPhotoUnfulfillable(fingerprintId),
            )
        }
    }
}
