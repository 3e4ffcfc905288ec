package com.sysatra.feature.timeline

import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.PersonClusterDao
import com.sysatra.core.database.PhotoFaceDao
import com.sysatra.core.database.PrintMarkService
import com.sysatra.core.database.PrintQueueAdd
import com.sysatra.core.database.PrintQueueAddOutcome
import com.sysatra.core.database.PrintQueueDao
import com.sysatra.ml.mobileclip.ClipEmbeddingBlob
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton
class TimelineRepository @Inject constructor(
    @param:Named("timeline_local") private val localDataSource: TimelineDataSource,
    private val localAlbumRepository: LocalAlbumRepository,
    private val thumbnailPath: TimelineThumbnailPath,
    private val mediaStoreRepository: MediaStoreRepository,
    private val printMarkService: PrintMarkService,
    private val assetDao: LocalAssetDao,
    private val printQueueDao: PrintQueueDao,
    private val personClusterDao: PersonClusterDao,
    private val photoFaceDao: PhotoFaceDao,
    private val sceneSlotMemberDao: SceneSlotMemberDao,
    private val sceneDao: SceneDao,
    private val mutationQueue: SceneMutationQueueRepository,
    private val contentEditDao: LocalContentEditDao,
) {
    suspend fun buildPersonSearchIndex(): TimelinePersonSearchIndex {
        val named = personClusterDao.getVisible().filter { !it.displayName.isNullOrBlank() }
        // The non-null assertion holds because the filter above dropped null and blank names;
        // trimming keeps stray whitespace out of the search index.
        val groups = named.map { NamedPersonGroup(clusterId = it.clusterId, displayName = it.displayName!!.trim()) }
        // One DAO query runs per named cluster, so cost grows with the number of named people. A
        // photo with several named faces appears in each of those clusters' sets.
        val memberIds = named.associate { cluster ->
            cluster.clusterId to photoFaceDao.getMediaIdsByClusterIds(listOf(cluster.clusterId)).toSet()
        }
        return TimelinePersonSearchIndex(
            namedGroups = groups,
            memberIdsByCluster = memberIds,
        )
    }

    suspend fun addToPrintQueue(photoIds: List<Long>): PrintQueueAddOutcome =
        PrintQueueAdd.addMediaIds(printQueueDao, photoIds)

    suspend fun markExternalPrint(photoIds: List<Long>): Int =
        printMarkService.markPrintedFromManualScan(photoIds)

    suspend fun recentIndexedAssets(limit: Int = 40): List<LocalAssetEntity> =
        assetDao.getRecentGridProjection(limit).map { row ->
            LocalAssetEntity(
                mediaId = row.mediaId,
                uri = row.uri,
                dateTakenMillis = row.dateTakenMillis,
            )
        }

    private fun createStubEntity(photoId: Long): LocalAssetEntity? {
        val media = mediaStoreRepository.loadPhotoById(photoId) ?: return null
        return LocalAssetEntity(
            mediaId = media.id,
            uri = media.uri,
            dateTakenMillis = media.dateTakenMillis,
            width = media.width,
            height = media.height,
        )
    }

    /** Decodes stored CLIP embeddings by media id, keeping at most 10,000 and skipping undecodable blobs. */
    suspend fun loadClipEmbeddings(): Map<Long, FloatArray> {
        val rows = assetDao.getClipEmbeddingProjections()
        // Initial capacity uses the same 10,000 cap, so a large result set does not preallocate
        // room for entries that will never be kept.
        val out = HashMap<Long, FloatArray>(minOf(rows.size, 10_000))
        for (row in rows) {
            // Checking the cap before decoding means undecodable rows never count toward it, so
            // more than 10,000 rows may be scanned to fill the map.
            if (out.size >= 10_000) break
            ClipEmbeddingBlob.decode(row.clipEmbedding)?.let { out[row.mediaId] = it }
        }
        return out
    }

    private fun groupByDay(
        photos: List<TimelinePhoto>,
        localityByPhotoId: Map<Long, String> = emptyMap(),
    ): List<TimelineSection> = TimelineSectionFormatter.displaySections(photos, localityByPhotoId)

    private data class ChipCountBackfill(
        val counts: TimelineLibraryChipCounts,
        val scanned: Int,
    )

    private data class LibraryMembership(
        val confirmedMediaIds: Set<Long>,
        val albumMemberLocalIds: Set<String>,
    )

    private fun sceneMutationPendingItem(
        kind: TimelineSceneMutationKind,
        memberLocalIds: List<String>,
    ): SceneMutationPendingItem =
        SceneMutationPendingItem(
            kind = kind,
            source = SceneMutationSource.TIMELINE,
            memberIds = memberLocalIds,
        )

    private companion object
}
