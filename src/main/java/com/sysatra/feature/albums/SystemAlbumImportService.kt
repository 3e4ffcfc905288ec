/*
 * Imports one device media bucket into a server album and later retries the media that could not
 * be added. importAlbum reads the bucket's media ids and maps each through its local asset row to
 * a server fingerprint. It then resolves the target album (reused through a stored back-link,
 * otherwise created), adds the fingerprints and records unresolved media as pending under that
 * album id. reconcilePending later reads that pending store, adds media that now have fingerprints
 * and clears only those.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.model.AlbumDto
import com.sysatra.core.model.PublishPersonTagItemDto
import com.sysatra.core.network.SysaTraRepository
import com.sysatra.feature.shared.AlbumSyncService
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 系统相册导入服务。
 *
 * 职责：
 * - 解析本地 asset 并映射到 serverFingerprintId 列表
 * - 反链复用：优先 sourceSystemAlbumLocalId，其次 exportedSystemAlbumLocalId
 * - 对未 publish 的 asset 只记 pending，不写入服务端相册
 * - 导入后标记该系统相册已导入
 */
@Singleton
class SystemAlbumImportService @Inject constructor(
    private val repository: SysaTraRepository,
    private val bucketMediaIds: SystemAlbumBucketMediaIds,
    private val localMetaStore: AlbumLocalMetaStore,
    private val pendingStore: SystemAlbumImportPendingStore,
    private val systemAlbumChangeDetector: SystemAlbumChangeDetector,
    private val coverStore: AlbumCoverStore,
    private val database: SysaTraDatabase,
    private val albumSyncService: AlbumSyncService,
) {
    /**
     * An empty bucket returns a default result without creating an album or marking the bucket
     * imported. Example: media [a, b, c] where a and c map to F1 and b has none gives fingerprints
     * [F1], pending [b] and cover media a.
     */
    suspend fun importAlbum(summary: SystemMediaAlbumSummary): SystemAlbumImportResult {
        val mediaIds = bucketMediaIds.mediaIdsInBucket(summary.bucketId)
        if (mediaIds.isEmpty()) {
            return SystemAlbumImportResult()
        }

        val assetMap = database.localAssetDao().getGridProjectionByMediaIdsSafe(mediaIds).associateBy { it.mediaId }
        // Distinct collapses media that share a fingerprint, so the counts below are per
        // fingerprint, not per media item.
        val fingerprintIds = mediaIds.mapNotNull { assetMap[it]?.serverFingerprintId }.distinct()
        // Media with no local asset row also land here, because the missing row yields null too.
        val pendingMediaIds = mediaIds.filter { assetMap[it]?.serverFingerprintId == null }
        val coverFingerprintId = fingerprintIds.firstOrNull()
        val coverMediaId = mediaIds.firstOrNull { assetMap[it]?.serverFingerprintId == coverFingerprintId }

        // Person tags are requested only when at least one media item has a fingerprint to serve
        // as the cover.
        val personTags = if (!coverFingerprintId.isNullOrBlank() && coverMediaId != null) {
            albumSyncService.personTagsForNewAlbum(
                localIds = listOf(coverMediaId.toString()),
                fingerprintIds = listOf(coverFingerprintId),
            )
        } else {
            null
        }

        // The album must be resolved first because pending media are stored under its id.
        val targetAlbum = resolveTargetAlbum(summary, fingerprintIds, personTags)
        if (pendingMediaIds.isNotEmpty()) {
            pendingStore.add(targetAlbum.albumId, pendingMediaIds)
        }

        // The back-link is saved before adding photos, so a retry after a failed add finds this
        // album again instead of creating another.
        localMetaStore.saveSourceSystemAlbumLocalId(targetAlbum.albumId, summary.bucketId)
        val addOutcome = addFingerprintsToAlbum(targetAlbum.albumId, fingerprintIds, targetAlbum.isNewAlbum)
        // Reached only if the add call did not throw.
        systemAlbumChangeDetector.markImported(listOf(summary.bucketId))
        if (targetAlbum.isNewAlbum) {
            // The cover uses up to four uris in bucket order, including media that are still
            // pending.
            coverStore.patchAfterCreate(
                albumId = targetAlbum.albumId,
                uris = mediaIds.mapNotNull { assetMap[it]?.uri }.take(4),
            )
        }

        return SystemAlbumImportResult(
            addedCount = addOutcome.added,
            alreadyCount = addOutcome.alreadyInAlbum,
            pendingCount = pendingMediaIds.size,
            album = targetAlbum.album,
        )
    }

    /**
     * Returns the total the server reports as added, summed over every album with pending media.
     */
    suspend fun reconcilePending(): Int {
        var totalAdded = 0
        val albumIds = pendingStore.pendingAlbumIds()
        albumIds.forEach { albumId ->
            val mediaIds = pendingStore.pendingMediaIds(albumId)
            if (mediaIds.isEmpty()) return@forEach
            val assetMap = database.localAssetDao().getGridProjectionByMediaIdsSafe(mediaIds).associateBy { it.mediaId }
            val resolvedIds = mediaIds.mapNotNull { assetMap[it]?.serverFingerprintId }.distinct()
            if (resolvedIds.isEmpty()) return@forEach
            // A failed call is swallowed and leaves this album's media pending for the next run.
            val added = runCatching { repository.addPhotosToAlbum(albumId, resolvedIds) }.getOrNull() ?: return@forEach
            totalAdded += added
            // Only media that now have a fingerprint are removed; the rest stay pending.
            pendingStore.remove(albumId, mediaIds.mapNotNull { mediaId -> mediaId.takeIf { assetMap[mediaId]?.serverFingerprintId != null } })
        }
        return totalAdded
    }

    /**
     * Lookup order is the source back-link, then the exported back-link, then a new private user
     * album.
     */
    private suspend fun resolveTargetAlbum(
        summary: SystemMediaAlbumSummary,
        fingerprintIds: List<String>,
        personTags: List<PublishPersonTagItemDto>?,
    ): ResolvedTargetAlbum {
        localMetaStore.findAlbumIdBySourceSystemAlbumLocalId(summary.bucketId)?.let { albumId ->
            return ResolvedTargetAlbum(albumId = albumId, album = loadAlbum(albumId, summary.title), isNewAlbum = false)
        }
        localMetaStore.findAlbumIdByExportedSystemAlbumLocalId(summary.bucketId)?.let { albumId ->
            return ResolvedTargetAlbum(albumId = albumId, album = loadAlbum(albumId, summary.title), isNewAlbum = false)
        }
        val created = repository.createAlbum(
            title = summary.title,
            visibility = "private",
            type = "user",
            initialFingerprintId = fingerprintIds.firstOrNull(),
            personTags = personTags,
        )
        return ResolvedTargetAlbum(albumId = created.id, album = created, isNewAlbum = true)
    }

    private suspend fun addFingerprintsToAlbum(
        albumId: String,
        fingerprintIds: List<String>,
        isNewAlbum: Boolean,
    ): AddOutcome {
        if (fingerprintIds.isEmpty()) {
            return AddOutcome(added = 0, alreadyInAlbum = 0)
        }
        // Example: three fingerprints, and the server adds one of the remaining two, giving added
        // 2 and alreadyInAlbum 1.
        if (isNewAlbum) {
            // The first fingerprint was already attached as the cover when the album was created.
            val first = 1
            var added = first
            if (fingerprintIds.size > 1) {
                // A failed call throws here, so the bucket is not marked imported and can be
                // imported again.
                added += repository.addPhotosToAlbum(albumId, fingerprintIds.drop(1))
            }
            return AddOutcome(
                added = added,
                alreadyInAlbum = (fingerprintIds.size - added).coerceAtLeast(0),
            )
        }
        // Example: five fingerprints and the server reports three added, giving alreadyInAlbum 2;
        // the clamp keeps it at zero if the server reports more than were sent.
        val added = repository.addPhotosToAlbum(albumId, fingerprintIds)
        return AddOutcome(
            added = added,
            alreadyInAlbum = (fingerprintIds.size - added).coerceAtLeast(0),
        )
    }

    private suspend fun loadAlbum(albumId: String, fallbackTitle: String): AlbumDto {
        // Any failure falls back to a placeholder carrying the bucket title and zero counts.
        return runCatching { repository.getAlbumDetail(albumId).toAlbumDto() }.getOrNull() ?: AlbumDto(
            id = albumId,
            title = fallbackTitle,
            type = "user",
            visibility = "private",
            printStatus = "none",
            photoCount = 0,
            printedCount = 0,
            unprintedCount = 0,
            createdAt = "",
            updatedAt = "",
        )
    }

    private data class ResolvedTargetAlbum(
        val albumId: String,
        val album: AlbumDto,
        val isNewAlbum: Boolean,
    )

    private data class AddOutcome(
        val added: Int,
        val alreadyInAlbum: Int,
    )
}
