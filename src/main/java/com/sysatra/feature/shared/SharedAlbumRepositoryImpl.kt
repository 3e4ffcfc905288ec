/*
 * Serves shared albums and original-photo requests. Album list and detail come from the fixture
 * loader when it returns a value; otherwise they come from the API and are mapped into the same
 * DTO shapes. Every request operation except the store call in cancelPendingForAlbum runs under
 * one mutex. Create, cancel and respond call the API and upsert the result into
 * originalRequestStore, then re-fetch both role lists, which replaces the store's contents and the
 * in-memory cache.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.CreateOriginalRequestBody
import com.sysatra.core.model.CreateOriginalRequestResponse
import com.sysatra.core.model.OriginalRequestsFixture
import com.sysatra.core.model.RespondOriginalRequestBody
import com.sysatra.core.model.RespondOriginalRequestResponse
import com.sysatra.core.model.SharedAlbumDetailDto
import com.sysatra.core.model.SharedAlbumListFixture
import com.sysatra.core.model.SharedAlbumListItemDto
import com.sysatra.core.model.SharedAlbumPhotoDto
import com.sysatra.core.model.effectiveAddedAt
import com.sysatra.core.model.effectiveContributorId
import com.sysatra.core.model.originalRequestTargetUserId
import com.sysatra.core.network.ApiException
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 共享相册与原图请求仓库：
 * - 相册列表/详情优先读取本地 fixture，没有时再调用接口。
 * - 原图请求的 create/cancel/respond 先调用接口并写入本地存储，再刷新内存缓存。
 * - 拉取请求列表失败时，回退到内存缓存或 fixture。
 */
@Singleton
class SharedAlbumRepositoryImpl @Inject constructor(
    private val sysaTraRepository: SysaTraRepository,
    private val fixtureLoader: SharedAlbumFixtureLoader,
    private val originalRequestStore: OriginalRequestStore
) : SharedAlbumRepository {
    /**
     * Guards cachedRequests and the refresh sequence, so a refresh cannot interleave with another
     * request operation.
     */
    private val mutex = Mutex()
    /**
     * Null until a refresh succeeds; after that it holds the last fetched result, possibly with
     * local cancellation patches applied.
     */
    private var cachedRequests: OriginalRequestsFixture? = null

    override suspend fun listSharedAlbums(): SharedAlbumListFixture {
        // A non-null fixture short-circuits, so the API is reached only when the loader returns
        // null.
        fixtureLoader.loadAlbumList()?.let { return it }
        return listSharedAlbumsFromApi()
    }

    override suspend fun getSharedAlbumDetail(albumId: String): SharedAlbumDetailDto {
        fixtureLoader.loadAlbumDetail(albumId)?.let { return it }
        return getSharedAlbumDetailFromApi(albumId)
    }

    override suspend fun listOriginalRequests(role: String): OriginalRequestsFixture {
        // Fallback order: fresh API data, then the last cached data, then the fixture, then an
        // empty fixture, so this never throws for a failed fetch.
        return mutex.withLock {
            refreshOriginalRequestsFromApiLocked()
                ?: cachedRequests
                ?: fixtureLoader.loadOriginalRequests()
                ?: OriginalRequestsFixture()
        }
    }

    @Throws(ApiException::class)
    override suspend fun createOriginalRequest(body: CreateOriginalRequestBody): CreateOriginalRequestResponse {
        mutex.withLock {
            val dto = sysaTraRepository.createOriginalRequest(body)
            originalRequestStore.upsert(dto)
            // The refresh result is discarded, and a failed refresh returns null, so creation
            // still succeeds from the API's dto even if the cache stays stale.
            refreshOriginalRequestsFromApiLocked()
            return OriginalRequestsFixtureMapper.toCreateResponse(dto)
        }
    }

    override suspend fun cancelSentRequest(requestId: String) {
        mutex.withLock {
            try {
                // If the API throws ApiException, nothing has been upserted yet, and the catch
                // applies the cancellation locally instead.
                val dto = sysaTraRepository.cancelOriginalRequest(requestId)
                originalRequestStore.upsert(dto)
                refreshOriginalRequestsFromApiLocked()
            } catch (e: ApiException) {
                // 接口失败时仍在本地标记为已取消，再抛出异常
                originalRequestStore.markStatus(requestId, "cancelled")
                // This only moves entries found in sent; a matching pending entry stays where it
                // is.
                patchCachedRequestStatus(requestId)
                throw e
            }
        }
    }

    override suspend fun cancelPendingForAlbum(albumId: String) {
        // The store is updated before the lock is taken; only the cache edit below is serialized.
        originalRequestStore.cancelPendingForAlbum(albumId)
        mutex.withLock {
            cachedRequests?.let { f ->
                val fromPending = f.pending.filter { it.albumId == albumId }.map { it.copy(status = "cancelled") }
                val fromSent = f.sent.filter { it.albumId == albumId }.map { it.copy(status = "cancelled") }
                // When nothing matches, the cache keeps its existing instance.
                if (fromPending.isNotEmpty() || fromSent.isNotEmpty()) {
                    val newPending = f.pending.filter { it.albumId != albumId }
                    val newSent = f.sent.filter { it.albumId != albumId }
                    val newHistory = fromPending + fromSent + f.history
                    cachedRequests = f.copy(
                        pending = newPending,
                        sent = newSent,
                        history = newHistory
                    )
                }
            }
        }
    }

    override suspend fun respondToRequest(
        requestId: String,
        body: RespondOriginalRequestBody
    ): RespondOriginalRequestResponse {
        mutex.withLock {
            val dto = sysaTraRepository.respondOriginalRequest(requestId, body)
            originalRequestStore.upsert(dto)
            refreshOriginalRequestsFromApiLocked()
            // The response is built from both the API dto and the caller's body.
            return OriginalRequestsFixtureMapper.toRespondResponse(dto, body)
        }
    }

    private suspend fun listSharedAlbumsFromApi(): SharedAlbumListFixture {
        // An API failure reaches the caller, so it is not mistaken for an account with no albums.
        val albums = sysaTraRepository.listSharedAlbums()
        // The first argument is always an empty string on this path.
        return SharedAlbumListFixture(
            "",
            albums.map { album ->
                SharedAlbumListItemDto(
                    id = album.id,
                    title = album.title,
                    photoCount = album.photoCount,
                )
            }
        )
    }

    private suspend fun getSharedAlbumDetailFromApi(albumId: String): SharedAlbumDetailDto {
        // As with the list call, failures here are not caught and reach the caller.
        val detail = sysaTraRepository.getAlbumDetail(albumId)
        // members is always empty and takenAt is always blank here, because the API detail is not
        // mapped into them.
        return SharedAlbumDetailDto(
            id = detail.id,
            title = detail.title,
            photoCount = detail.photoCount,
            members = emptyList(),
            photos = detail.photos.map { photo ->
                SharedAlbumPhotoDto(
                    id = photo.fingerprintId,
                    fingerprintId = photo.fingerprintId,
                    shareImageUrl = photo.shareImageUrl,
                    thumbUrl = photo.thumbUrl,
                    takenAt = "",
                    photographerId = photo.originalRequestTargetUserId(),
                    contributorId = photo.effectiveContributorId(),
                    addedAt = photo.effectiveAddedAt(detail.updatedAt),
                )
            },
            createdAt = detail.createdAt,
        )
    }

    /**
     * Must run with mutex held. Both role fetches must succeed before anything is written, and any
     * Exception yields null with the store and cache unchanged.
     */
    private suspend fun refreshOriginalRequestsFromApiLocked(): OriginalRequestsFixture? {
        return try {
            val pending = sysaTraRepository.listOriginalRequests("photographer").requests
            val sent = sysaTraRepository.listOriginalRequests("requester").requests
            val fixture = OriginalRequestsFixtureMapper.toFixture(pending, sent)
            // The store receives the merged list of both roles, and the cache is set only after
            // that.
            originalRequestStore.replaceAll(OriginalRequestsFixtureMapper.mergeUnique(pending, sent))
            cachedRequests = fixture
            fixture
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Called only from inside the lock in cancelSentRequest.
     */
    private fun patchCachedRequestStatus(requestId: String) {
        val current = cachedRequests ?: return
        // This does nothing when there is no cache or the request is not in sent.
        val moved = current.sent.firstOrNull { it.requestId == requestId } ?: return
        cachedRequests = current.copy(
            sent = current.sent.filterNot { it.requestId == requestId },
            history = listOf(moved.copy(status = "cancelled")) + current.history
        )
    }
}
