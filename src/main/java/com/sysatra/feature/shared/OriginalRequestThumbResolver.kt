/*
 * Builds thumbnail refs, at most four, for one original-photo request. Slots come from the
 * request's fingerprints and urls, or from the album cover when the request has none. Each
 * fingerprinted slot is matched to a local media item using membership rows, own-upload
 * fingerprints and the local asset database. A readable local media uri wins; otherwise the ref is
 * a cached plain share thumb, then the album index entry, then a remote url. Album indexes are
 * built from the server once per album id and kept in an in-memory map.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.AlbumPhotoDto
import com.sysatra.feature.common.ShareRemoteImageLoader
import android.content.Context
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getGridProjectionByFingerprintIdsSafe
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.OriginalRequestDto
import com.sysatra.core.network.SysaTraRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException

/**
 * Prefers the preview url. Share crypto is attached only when the uri is the share image url, and
 * null is returned when both urls are blank.
 */
internal fun AlbumPhotoDto.toInboxThumb(): OriginalRequestThumbRef? {
    val preview = thumbUrl?.takeIf { it.isNotBlank() }
    val shareEncrypted = shareImageUrl?.takeIf { it.isNotBlank() }
    val uri = preview ?: shareEncrypted ?: return null
    return OriginalRequestThumbRef(
        uri = uri,
        shareCrypto = if (preview == null) shareCrypto else null,
        cacheKey = ShareRemoteImageLoader.thumbCacheKey(localAssetId, fingerprintId),
    )
}

/** 按相册级指纹 id 解析原图申请条目缩略图。 */
@Singleton
class OriginalRequestThumbResolver @Inject constructor(
    @ApplicationContext private val context: Context,
    private val database: SysaTraDatabase,
    private val membershipStore: AlbumMembershipLocalStore,
    private val snapshotStore: AlbumDetailSnapshotStore,
    private val repository: SysaTraRepository,
    private val originalAssetExporter: OriginalAssetExporter,
) {
    /**
     * Guards albumIndexes only for map reads and writes, not during the network build. Two callers
     * can therefore build the same album at once, and the later write wins.
     */
    private val albumLock = Mutex()
    private val albumIndexes = mutableMapOf<String, AlbumThumbIndex>()

    suspend fun resolve(request: OriginalRequestDto): List<OriginalRequestThumbRef?> {
        val albumIndex = albumIndexFor(request.albumId)
        val pairs = OriginalRequestThumbSlots.withCoverFallback(
            OriginalRequestThumbSlots.of(request),
            albumIndex.cover?.uri,
        )
        // Empty only when the request has no usable fingerprints or thumb urls and the album has
        // no cover url.
        if (pairs.isEmpty()) return emptyList()
        // Without an album id, the membership rows and own-upload fingerprints passed to local
        // matching are empty.
        val memberships = if (request.albumId.isBlank()) {
            emptyList()
        } else {
            membershipStore.rowsFor(request.albumId)
        }
        val ownUploadFingerprints = if (request.albumId.isBlank()) {
            emptyMap()
        } else {
            snapshotStore.load(request.albumId)?.ownUploadFingerprints.orEmpty()
        }
        // Pairs each slot's fingerprint with the ids from lookupFingerprintIds, so one batched
        // query below can cover every slot.
        val slotLookupIds = pairs.map { slot ->
            val fingerprintId = slot.fingerprintId?.takeIf { it.isNotBlank() }
            val lookupIds = fingerprintId?.let { request.lookupFingerprintIds(it) }.orEmpty()
            fingerprintId to lookupIds
        }
        // A single query over all distinct lookup ids maps each server fingerprint to every local
        // media id carrying it.
        val localIdsByFp = localIdsByFingerprint(
            slotLookupIds.flatMap { it.second }.distinct(),
        )
        val localIdHits = pairs.mapIndexed { index, _ ->
            val fingerprintId = slotLookupIds[index].first
            val lookupIds = slotLookupIds[index].second
            if (fingerprintId.isNullOrBlank()) {
                null
            } else {
                OriginalRequestLocalAssetResolve.localAssetId(
                    photoId = fingerprintId,
                    lookupIds = lookupIds,
                    membershipRows = memberships,
                    ownUploadFingerprints = ownUploadFingerprints,
                    localIdsByFingerprint = localIdsByFp,
                )
            }
        }
        val localUriHits = localIdHits.map { localId ->
            localId?.let { uriForLocalAssetId(it) }
        }

        return pairs.mapIndexed { index, slot ->
            val fingerprintId = slot.fingerprintId
            val localAssetId = localIdHits[index]
            // A slot without a fingerprint counts as readable. A fingerprinted slot is readable
            // only if it matched a local asset that the exporter reports as readable.
            val localReadable = if (fingerprintId.isNullOrBlank()) {
                true
            } else {
                localAssetId != null && originalAssetExporter.isLocalMediaReadable(localAssetId)
            }
            val localUri = localUriHits[index]
            var localRef: OriginalRequestThumbRef? = null
            val fpId = fingerprintId
            if (fpId != null) {
                // These membership and album-index fallbacks only widen the cache-key search; they
                // do not change localReadable or localUri.
                var fingerprintLocalAssetId = localAssetId
                if (fingerprintLocalAssetId == null) {
                    fingerprintLocalAssetId = memberships
                        .firstOrNull { it.fingerprintId == fpId }
                        ?.localAssetId
                    if (fingerprintLocalAssetId == null) {
                        fingerprintLocalAssetId = albumIndex.localAssetIdByFingerprint[fpId]
                    }
                }
                val cachedThumb = cachedShareThumb(fpId, fingerprintLocalAssetId)
                if (!cachedThumb.isNullOrBlank()) {
                    localRef = OriginalRequestThumbRef(cachedThumb)
                }
            }
            var indexRef: OriginalRequestThumbRef? = null
            if (fpId != null) indexRef = albumIndex.byFingerprint[fpId]
            // The album cover url applies only to slots without a fingerprint, such as the cover
            // fallback slot or url-only requests.
            val remoteUrl = slot.remoteUrl
                ?: indexRef?.uri
                ?: albumIndex.cover?.uri.takeIf { fpId.isNullOrBlank() }
            // A cached share thumb wins over the album index entry, which wins over the remote url.
            if (localRef == null) localRef = indexRef
            if (localRef == null && !remoteUrl.isNullOrBlank()) {
                localRef = OriginalRequestThumbRef(remoteUrl)
            }
            // Example: a readable matched asset with a stored uri yields that uri. If the asset is
            // unreadable, the fallback ref is returned marked localOriginalReadable=false; with no
            // fallback ref at all, the slot is null.
            if (localReadable && !localUri.isNullOrBlank()) {
                OriginalRequestThumbRef(localUri, localOriginalReadable = true)
            } else {
                localRef?.copy(localOriginalReadable = localReadable)
            }
        }
    }

    /**
     * Rows without a server fingerprint are dropped. Media ids become strings so they compare with
     * localAssetId values.
     */
    private suspend fun localIdsByFingerprint(fingerprintIds: List<String>): Map<String, List<String>> {
        if (fingerprintIds.isEmpty()) return emptyMap()
        val dao = database.localAssetDao()
        val rows = dao.getGridProjectionByFingerprintIdsSafe(fingerprintIds)
        return rows
            .mapNotNull { row ->
                val fp = row.serverFingerprintId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                fp to row.mediaId.toString()
            }
            .groupBy({ it.first }, { it.second })
    }

    /**
     * Local asset ids are numeric media ids; a non-numeric id, a missing row or a blank stored uri
     * gives null.
     */
    private suspend fun uriForLocalAssetId(localAssetId: String): String? {
        val mediaId = localAssetId.toLongOrNull() ?: return null
        val dao = database.localAssetDao()
        val entity = dao.getById(mediaId) ?: return null
        return entity.uri?.takeIf { it.isNotBlank() }
    }

    /**
     * Tries the fingerprint-only key first. It then tries a key with the local asset id when that
     * id is non-blank and differs from the fingerprint, and returns the first cached plain file
     * path.
     */
    private fun cachedShareThumb(fingerprintId: String, localAssetId: String?): String? {
        val keys = listOfNotNull(
            ShareRemoteImageLoader.thumbCacheKey(null, fingerprintId),
            localAssetId
                ?.takeIf { it.isNotBlank() && it != fingerprintId }
                ?.let { ShareRemoteImageLoader.thumbCacheKey(it, fingerprintId) },
        )
        for (key in keys) {
            val path = ShareRemoteImageLoader.cachedPlainFilePath(context, key)
            if (path != null) return path
        }
        return null
    }

    private suspend fun albumIndexFor(albumId: String): AlbumThumbIndex {
        if (albumId.isBlank()) return AlbumThumbIndex(emptyMap(), emptyMap(), null)
        // withLock is inline, so this return leaves the function on a cache hit, and the lock is
        // released on the way out.
        albumLock.withLock { albumIndexes[albumId]?.let { return it } }
        // A failed build returns an empty index that is not stored, so a later call retries it.
        val built = runCatching { buildAlbumIndex(albumId) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrElse { return AlbumThumbIndex(emptyMap(), emptyMap(), null) }
        albumLock.withLock { albumIndexes[albumId] = built }
        return built
    }

    /**
     * Merges photos from the album detail with the first page of up to 80 album photos. Either
     * source may fail on its own.
     */
    private suspend fun buildAlbumIndex(albumId: String): AlbumThumbIndex {
        val detail = runCatching { repository.getAlbumDetail(albumId) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        val photos = mutableListOf<AlbumPhotoDto>()
        detail?.photos?.let { photos += it }
        val page = runCatching { repository.listAlbumPhotos(albumId, limit = 80) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        // With both requests failed there is nothing to index, and the caller does not store it.
        if (detail == null && page == null) throw IllegalStateException("Album $albumId unavailable")
        page?.items?.let { photos += it }

        val byFingerprint = LinkedHashMap<String, OriginalRequestThumbRef>()
        val localAssetIdByFingerprint = LinkedHashMap<String, String>()
        photos.forEach { photo ->
            val fp = photo.fingerprintId.takeIf { it.isNotBlank() } ?: return@forEach
            // Overwrites on each photo, so the last non-blank local asset id seen for a
            // fingerprint is kept.
            photo.localAssetId?.takeIf { it.isNotBlank() }?.let { localAssetIdByFingerprint[fp] = it }
            val ref = photo.toInboxThumb() ?: return@forEach
            // Detail photos are added first, so putIfAbsent keeps the detail photo's thumbnail
            // over a page photo with the same fingerprint.
            byFingerprint.putIfAbsent(fp, ref)
        }
        // The cover comes only from the detail, so it is null when the detail failed, even if the
        // page loaded.
        val coverUrl = OriginalRequestThumbSlots.preferredRemoteUrl(
            detail?.cover?.thumbUrl,
            detail?.cover?.shareImageUrl,
        )
        return AlbumThumbIndex(
            byFingerprint = byFingerprint,
            cover = coverUrl?.let { OriginalRequestThumbRef(it) },
            localAssetIdByFingerprint = localAssetIdByFingerprint,
        )
    }
}
