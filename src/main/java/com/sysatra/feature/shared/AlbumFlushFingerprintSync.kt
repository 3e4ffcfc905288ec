package com.sysatra.feature.shared

import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.database.getFingerprintIndexByMediaIdsSafe
import com.sysatra.core.database.getGridProjectionByFingerprintIdsSafe
import com.sysatra.core.database.getGridProjectionByMediaIdsSafe
import com.sysatra.core.datastore.AlbumCloudSyncPreferenceStore
import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.feature.common.ShareVideoUploadGate
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 앨범 add 플러시에서 membership 지문을 채우고,
 * Room `local_assets` 캐시로 지문·비디오·재생 길이 정보를 조회한다.
 */
@Singleton
class AlbumFlushFingerprintSync @Inject constructor(
    private val database: SysaTraDatabase,
    private val membershipStore: AlbumMembershipLocalStore,
    private val cloudSyncPreferenceStore: AlbumCloudSyncPreferenceStore,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
    private val identityPreparer: ContentIdentityPreparer,
    internal val unindexedSnapshotSource: UnindexedAssetSnapshotSource,
) {
    /**
     * add 전에 지문 등록을 먼저 돌려야 하는가.
     *
     * 클라우드 동기화가 꺼져 있으면 false. 켜져 있으면 앨범이 공유 지문 게이트 대상이
     * **아닐** 때 true 를 돌려준다.
     */
    suspend fun shouldRegisterBeforeAlbumAdd(albumId: String): Boolean {
        // When sync is off, the result is false whatever the album's sharing state.
        if (!cloudSyncPreferenceStore.isEnabled()) return false
        return !albumIsSharedForFingerprintGate(albumId)
    }

    private suspend fun albumIsSharedForFingerprintGate(albumId: String): Boolean {
        // A stored detail snapshot decides the answer on its own. The contribute target store is
        // consulted only when no snapshot exists.
        detailSnapshotStore.load(albumId)
            ?.let { return albumSnapshotUsesSharedContentPipeline(it) }
        return contributeTargetStore.contains(albumId)
    }

    /** 추가 플로우 사전 sync — 로컬 id 들의 콘텐츠 지문을 채운다. */
    suspend fun syncLocalIds(localIds: List<String>): Int =
        assignContentFingerprints(localIds)

    /**
     * 단일 앨범 contribute sync.
     *
     * Room `local_assets` 에 행이 있고 인덱싱된 자산만 골라 콘텐츠 지문을 membership 에 기록한다.
     *
     * @param force 인덱싱된 자산이면 membership 에 지문이 있어도 덮어쓴다.
     */
    suspend fun syncContributeLocalIds(
        albumId: String,
        localIds: List<String>,
        force: Boolean = false,
    ): Int {
        if (localIds.isEmpty()) return 0
        // Non-numeric local ids are silently ignored, and duplicates collapse to one media id.
        val mediaIds = localIds.mapNotNull(String::toLongOrNull).distinct()
        if (mediaIds.isEmpty()) return 0
        val dao = database.localAssetDao()
        val byId = dao.getByMediaIdsSafe(mediaIds).associateBy { it.mediaId }
        // Order follows the first appearance of each media id. Ids with no Room row are dropped
        // without error.
        val targets = mediaIds.mapNotNull { mediaId ->
            val asset = byId[mediaId] ?: return@mapNotNull null
            asset.takeIf { needsContributeSync(it, albumId, mediaId.toString(), force) }
        }
        if (targets.isEmpty()) return 0
        val outcome = identityPreparer.prepare(targets.map { it.mediaId.toString() })
        var filled = 0
        for (asset in targets) {
            val localId = asset.mediaId.toString()
            // A missing or blank fingerprint skips the id, so it is not counted in the result.
            val fingerprint = outcome.fingerprintByLocalId[localId]?.takeIf(String::isNotBlank) ?: continue
            membershipStore.updateFingerprint(albumId, localId, fingerprint)
            filled += 1
        }
        return filled
    }

    /**
     * 캐시된 `burst_group_id` 로 앨범 add 의 burst 페이로드를 만든다.
     */
    suspend fun enrichAlbumAdd(
        localIds: List<String>,
        fingerprintIds: List<String>,
    ): AlbumAddBurstPayload? {
        // zip pairs entries by position, so lists of unequal length cannot be matched and return
        // null, as does an empty input.
        if (localIds.size != fingerprintIds.size || localIds.isEmpty()) return null
        val mediaIds = localIds.mapNotNull(String::toLongOrNull).distinct()
        if (mediaIds.isEmpty()) return null
        val dao = database.localAssetDao()
        val addedByMediaId = dao.getByMediaIdsSafe(mediaIds).associateBy { it.mediaId }
        val groupIds = addedByMediaId.values
            .mapNotNull { asset ->
                asset.burstGroupId?.takeIf { it.isNotBlank() && !asset.userBurstDetached }
            }
            .distinct()
        // This makes one DAO query per distinct group. The distinct step above keeps two added
        // assets in the same burst from querying that group twice.
        val groupByHash = groupIds.associateWith { groupId ->
            dao.getByBurstGroupId(groupId)
        }
        val memberMediaIds = groupByHash.values.flatten().map { it.mediaId }.distinct()
        val fingerprintByMediaId = mutableMapOf<Long, String>()
        if (memberMediaIds.isNotEmpty()) {
            dao.getFingerprintIndexByMediaIdsSafe(memberMediaIds).forEach { row ->
                val fp = row.serverFingerprintId?.takeIf(String::isNotBlank) ?: return@forEach
                fingerprintByMediaId[row.mediaId] = fp
            }
        }
        // 호출자가 넘긴 지문이 캐시 지문보다 우선한다.
        localIds.zip(fingerprintIds).forEach { (localId, fingerprintId) ->
            val mediaId = localId.toLongOrNull() ?: return@forEach
            // A blank fingerprint from the caller keeps the cached one for that media id instead
            // of erasing it.
            if (fingerprintId.isNotBlank()) {
                fingerprintByMediaId[mediaId] = fingerprintId
            }
        }
        return AlbumAddBurstPayloadBuilder.build(
            localIds = localIds,
            fingerprintIds = fingerprintIds,
            assetsByMediaId = addedByMediaId,
            membersByBurstGroupId = groupByHash,
            fingerprintByMediaId = fingerprintByMediaId,
        )
    }

    /** 로컬 id → 캐시된 서버 지문 맵. 지문이 없는 id 는 빠진다. */
    suspend fun fingerprintIdsForLocalIds(localIds: List<String>): Map<String, String> {
        if (localIds.isEmpty()) return emptyMap()
        // Duplicate inputs yield a single map entry per id.
        val mediaIds = localIds.mapNotNull(String::toLongOrNull).toSet()
        if (mediaIds.isEmpty()) return emptyMap()
        return database.localAssetDao()
            .getFingerprintIndexByMediaIdsSafe(mediaIds.toList())
            .filter { !it.serverFingerprintId.isNullOrBlank() }
            .associate { row ->
                row.mediaId.toString() to row.serverFingerprintId!!
            }
    }

    /** 로컬 id 들의 현재 콘텐츠 지문 집합. */
    suspend fun contentFingerprintIds(localIds: List<String>): Set<String> {
        if (localIds.isEmpty()) return emptySet()
        val mediaIds = localIds.mapNotNull(String::toLongOrNull).distinct()
        if (mediaIds.isEmpty()) return emptySet()
        return identityPreparer.prepare(mediaIds.map(Long::toString))
            .fingerprintByLocalId.values.filter { it.isNotBlank() }.toSet()
    }

    /** Room 에 행이 있는 모든 로컬 id. */
    suspend fun aliveLocalAssetIds(): Set<String> =
        database.localAssetDao().getAllMediaIds().map(Long::toString).toSet()

    /** 지문 → 현재 로컬 id 역매핑. 같은 지문이 여러 행이면 마지막 행이 남는다. */
    suspend fun aliveLocalIdsByFingerprint(fingerprintIds: Collection<String>): Map<String, String> {
        // Ids are trimmed before matching. When several rows share a fingerprint, toMap keeps the
        // last one.
        val wanted = fingerprintIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (wanted.isEmpty()) return emptyMap()
        val aliveRows = database.localAssetDao().getGridProjectionByFingerprintIdsSafe(wanted)
        return aliveRows.mapNotNull { row ->
            val fingerprintId = row.serverFingerprintId?.takeIf(String::isNotBlank) ?: return@mapNotNull null
            fingerprintId to row.mediaId.toString()
        }.toMap()
    }

    /**
     * 앨범 재바인드 입력을 한 번에 산출한다.
     *
     * 첫째 값은 membership 행 중 Room 에 남아 있는 로컬 id 와 지문으로 역매핑된 로컬 id 의 합집합,
     * 둘째 값은 membership 지문 → 현재 로컬 id 맵이다.
     */
    suspend fun rebindInputsForAlbum(
        albumId: String,
    ): Pair<Set<String>, Map<String, String>> {
        val rows = membershipStore.rowsFor(albumId)
        if (rows.isEmpty()) return emptySet<String>() to emptyMap()
        // Rows whose local id is not numeric skip the liveness check, but their fingerprints still
        // take part in the reverse lookup below.
        val mediaIds = rows.mapNotNull { it.localAssetId.toLongOrNull() }
        val aliveRows = if (mediaIds.isEmpty()) emptyList()
        else database.localAssetDao().getGridProjectionByMediaIdsSafe(mediaIds)
        val liveLocal = aliveRows.map { it.mediaId.toString() }.toSet()
        val fingerprints = rows.map { it.fingerprintId }.filter(String::isNotBlank)
        val fingerprintToLocalId = aliveLocalIdsByFingerprint(fingerprints)
        // The set can contain a current local id that replaced a membership id no longer in Room.
        return (liveLocal + fingerprintToLocalId.values) to fingerprintToLocalId
    }

    /** 로컬 id 들 중 캐시상 비디오인 것만 추린다. */
    suspend fun videoLocalIds(localIds: Collection<String>): Set<String> {
        if (localIds.isEmpty()) return emptySet()
        val mediaIds = localIds.mapNotNull(String::toLongOrNull).distinct()
        if (mediaIds.isEmpty()) return emptySet()
        val dao = database.localAssetDao()
        return dao.getGridProjectionByMediaIdsSafe(mediaIds)
            .asSequence()
            .filter { it.contentKindRaw == VIDEO_CONTENT_KIND }
            .map { it.mediaId.toString() }
            .toSet()
    }

    /** 로컬 id 들의 캐시된 재생 길이(ms). 캐시에 없는 id 는 빠진다. */
    suspend fun durationMsByLocalId(localIds: Collection<String>): Map<String, Long> {
        if (localIds.isEmpty()) return emptyMap()
        val mediaIds = localIds.mapNotNull(String::toLongOrNull).distinct()
        if (mediaIds.isEmpty()) return emptyMap()
        val dao = database.localAssetDao()
        return dao.getGridProjectionByMediaIdsSafe(mediaIds)
            .associate { it.mediaId.toString() to it.durationMs }
    }

    /** 로컬 id 들에서 비디오를 제외한다. */
    suspend fun excludeVideoLocalIds(localIds: List<String>): List<String> {
        if (localIds.isEmpty()) return emptyList()
        val videoIds = videoLocalIds(localIds)
        // With no videos, the caller's list is returned unchanged.
        if (videoIds.isEmpty()) return localIds
        return localIds.filterNot { it in videoIds }
    }

    /**
     * 서버 등록 대상 로컬 id. 비디오 중 [ShareVideoUploadGate] 가 서버 등록을 건너뛰라고
     * 판정한 id 를 뺀다.
     */
    suspend fun enrollableLocalIds(
        albumId: String,
        localIds: List<String>,
    ): List<String> {
        if (localIds.isEmpty()) return emptyList()
        val videoIds = videoLocalIds(localIds)
        if (videoIds.isEmpty()) return localIds
        // Only video ids are queried, because non-video ids are checked with false for the video
        // flag.
        val shareVideoSyncedIds = membershipStore.shareVideoSyncedLocalIds(albumId, videoIds)
        return localIds.filterNot { localId ->
            ShareVideoUploadGate.shouldSkipServerEnroll(localId in videoIds, localId in shareVideoSyncedIds)
        }
    }

    /** 지문을 채운 뒤, membership 에 지문이 비어 있는 로컬 id 에만 지문을 묶는다. */
    suspend fun bindFingerprintsToMembership(
        albumId: String,
        localIds: Collection<String>,
    ): Int {
        val distinctIds = localIds.map(String::trim).filter(String::isNotEmpty).distinct()
        if (distinctIds.isEmpty()) return 0

        // Fingerprints are assigned first so the cache read below can see any that were just
        // written. The count returned here is ignored.
        syncLocalIds(distinctIds)
        val current = fingerprintIdsForLocalIds(distinctIds)
        if (current.isEmpty()) return 0

        var updated = 0
        distinctIds.forEach { localId ->
            val fingerprintId = current[localId]?.takeIf(String::isNotBlank) ?: return@forEach
            val stored = membershipStore.fingerprintId(albumId, localId)
            // An existing stored fingerprint is never overwritten here, unlike
            // syncContributeLocalIds with force.
            if (stored.isNullOrBlank()) {
                membershipStore.updateFingerprint(albumId, localId, fingerprintId)
                updated += 1
            }
        }
        return updated
    }

    private suspend fun assignContentFingerprints(localIds: List<String>): Int {
        if (localIds.isEmpty()) return 0
        val mediaIds = localIds.mapNotNull(String::toLongOrNull).distinct()
        if (mediaIds.isEmpty()) return 0
        val dao = database.localAssetDao()
        // This first read only decides which ids still need indexing. The list of assets to
        // fingerprint comes from a second read after indexMissing.
        val cached = dao.getByMediaIdsSafe(mediaIds).mapTo(mutableSetOf(), LocalAssetEntity::mediaId)
        val uncached = mediaIds.filterNot(cached::contains)
        if (uncached.isNotEmpty()) {
            // Room 에 행이 없는 자산을 먼저 캐시에 넣는다.
            withContext(Dispatchers.IO) {
                indexMissing(uncached, dao)
            }
        }
        // uri 가 있는 캐시 행만 지문 대상이다.
        val assets = dao.getByMediaIdsSafe(mediaIds).filter { it.uri.isNotBlank() }
        if (assets.isEmpty()) return 0

        val outcome = identityPreparer.prepare(assets.map { it.mediaId.toString() })
        // This counts the ids the preparer reports as written, which can be fewer than the assets
        // passed in.
        return outcome.writtenLocalIds.size
    }

    private suspend fun needsContributeSync(
        record: LocalAssetEntity,
        albumId: String,
        localId: String,
        force: Boolean,
    ): Boolean {
        // An unindexed row is never synced, even with force.
        if (record.indexedAt == null) return false
        if (force) return true
        return membershipStore.fingerprintId(albumId, localId).isNullOrBlank()
    }

    private companion object {
        const val VIDEO_CONTENT_KIND = "video"
    }
}
