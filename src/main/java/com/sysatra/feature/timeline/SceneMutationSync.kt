/*
 * Turns burst group mutations into fingerprint-keyed payloads and hands them to an outbox. When
 * that does not succeed, it marks album detail caches stale and pushes presentation for shared
 * albums instead. The two sync entry points mark caches stale, then check whether any containing
 * album has friends or family visibility. Only then do they submit, using the fallback when
 * submission returns false. Builders read group rows from the asset DAO and drop a payload when a
 * required member has no fingerprint.
 */
package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.SysaTraDatabase
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.LocalAssetEntity
import com.sysatra.core.datastore.AlbumDetailSnapshotStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.model.SceneMutationItemDto
import com.sysatra.feature.shared.AlbumFlushFingerprintSync
import com.sysatra.feature.shared.SharedAlbumPresentationPush
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Only the exact strings "friends" and "family" count as shared; any other visibility does not.
 */
private fun String.isSharedAlbumVisibility(): Boolean =
    this == "friends" || this == "family"

/**
 * 曝光组 mutation 成功后的同步通道：
 * - **有 fingerprint**：写 Outbox → drain；
 * - **无 fingerprint / Outbox 失败**：标记 detail stale + `pushPresentationForAffectedSharedAlbums`。
 */
@Singleton
class SceneMutationSync @Inject internal constructor(
    private val database: SysaTraDatabase,
    private val fingerprintSync: AlbumFlushFingerprintSync,
    private val outbox: SceneTopologyOutbox,
    private val detailSnapshotStore: AlbumDetailSnapshotStore,
    private val membershipStore: AlbumMembershipLocalStore,
    private val presentationPush: SharedAlbumPresentationPush,
    private val authTokenStore: AuthTokenStore,
) {
    private val assetDao: LocalAssetDao get() = database.localAssetDao()

    /**
     * Returns true only when at least one payload was built and drain succeeds; a single
     * fingerprint lookup covers every item, and each builder reuses that map.
     */
    suspend fun submitSceneMutations(items: List<SceneMutationPendingItem>): Boolean {
        // A disabled feature or no items returns false before any database or outbox work.
        if (!SceneGroupingFeature.isEnabled() || items.isEmpty()) return false
        val localIds = collectLocalIdsForItems(items)
        val fpByLocal = fingerprintSync.fingerprintIdsForLocalIds(localIds)
        val payloads = mutableListOf<SceneMutationItemDto>()
        for (item in items) {
            // The continue inside the argument list skips items with a null kind, and null
            // payloads are dropped, so a batch can shrink to nothing.
            val dto = buildPayload(
                kind = item.kind ?: continue,
                source = item.source,
                fpByLocal = fpByLocal,
            )
            if (dto != null) payloads.add(dto)
        }
        if (payloads.isEmpty()) return false
        outbox.enqueue(payloads)
        return outbox.drain()
    }

    /**
     * True when any album holding at least one member, other than excludingAlbumId, has a loaded
     * detail snapshot with shared visibility.
     */
    suspend fun shouldPushPresentationForSceneMutation(
        memberLocalIds: List<String>,
        excludingAlbumId: String? = null,
    ): Boolean {
        if (memberLocalIds.isEmpty()) return false
        var albumIds = membershipStore.unionAlbumIdsForLocalIds(memberLocalIds)
        if (excludingAlbumId != null) {
            albumIds -= excludingAlbumId
        }
        if (albumIds.isEmpty()) return false
        return albumIds.any { albumQualifiesForPresentationPush(it) }
    }

    /**
     * 有 fingerprint → Outbox；失败 → [applyPresentationFallbackOnSubmitFailure]。
     */
    suspend fun syncPresentationAfterTimelineSceneMutation(item: SceneMutationPendingItem): Boolean {
        // Caches are invalidated first, even when no album qualifies and the method returns false
        // without pushing.
        markStaleAffectedAlbumDetailCaches(item.fallbackLocalMemberIds)
        if (!shouldPushPresentationForSceneMutation(item.fallbackLocalMemberIds)) return false
        if (submitSceneMutations(listOf(item))) return true
        applyPresentationFallbackOnSubmitFailure(listOf(item))
        return false
    }

    /**
     * 无 kind → 仅 stale，不 push。
     */
    suspend fun syncSharedPresentationAfterSceneMutation(
        item: SceneMutationPendingItem,
        excludingAlbumId: String? = null,
    ): Boolean {
        // With no members and no kind there is nothing to do; with members but a null kind, only
        // the stale marking below happens.
        if (item.fallbackLocalMemberIds.isEmpty() && item.kind == null) return false
        markStaleAffectedAlbumDetailCaches(item.fallbackLocalMemberIds)
        if (item.kind != null) {
            if (shouldPushPresentationForSceneMutation(
                    item.fallbackLocalMemberIds,
                    excludingAlbumId,
                )
            ) {
                if (submitSceneMutations(listOf(item))) return true
            }
        }
        // Reached with a kind both when no album qualified and when submission failed, so the
        // fallback push runs in either case, unlike the timeline variant.
        if (item.kind != null) {
            applyPresentationFallbackOnSubmitFailure(listOf(item))
        }
        return false
    }

    /** 将包含这些成员的相册 detail 缓存标记为 stale */
    suspend fun markStaleAffectedAlbumDetailCaches(memberLocalIds: List<String>) {
        if (memberLocalIds.isEmpty()) return
        val albumIds = membershipStore.unionAlbumIdsForLocalIds(memberLocalIds)
        for (albumId in albumIds) {
            detailSnapshotStore.markStale(albumId)
        }
    }

    internal suspend fun applyPresentationFallbackOnSubmitFailure(items: List<SceneMutationPendingItem>) {
        // Members are merged across items and de-duplicated; if none remain, nothing is logged or
        // pushed.
        val members = items.flatMap { it.fallbackLocalMemberIds }.distinct()
        if (members.isEmpty()) return
        markStaleAffectedAlbumDetailCaches(members)
        // Distinct raw sources joined by commas, e.g. a timeline item and an album item log as
        // "timeline,album".
        val sources = items.map { it.source.raw }.distinct().joinToString(",")
        Log.w(
            "SceneMutationSync",
            "SceneMutation.Fallback source=$sources members=${members.size} push=presentation_sync_012b",
        )
        // familyId is null when getFamily returns null.
        presentationPush.pushPresentationForAffectedSharedAlbums(
            groupMemberLocalIds = members,
            familyId = authTokenStore.getFamily()?.id,
        )
    }

    /**
     * Uses the supplied map, or else looks up fingerprints for this kind's own members; returns
     * null when the kind's payload cannot be built.
     */
    internal suspend fun buildPayload(
        kind: TimelineSceneMutationKind,
        source: SceneMutationSource,
        fpByLocal: Map<String, String>? = null,
    ): SceneMutationItemDto? {
        val fp = fpByLocal ?: fingerprintSync.fingerprintIdsForLocalIds(collectLocalIdsForKind(kind))
        return when (kind) {
            is TimelineSceneMutationKind.Merge -> buildMergePayload(kind, source, fp)
            is TimelineSceneMutationKind.Detach -> buildDetachPayload(kind, source, fp)
            is TimelineSceneMutationKind.SetCover -> buildSetCoverPayload(kind, source, fp)
        }
    }

    private suspend fun buildMergePayload(
        kind: TimelineSceneMutationKind.Merge,
        source: SceneMutationSource,
        fpByLocal: Map<String, String>,
    ): SceneMutationItemDto? {
        val members = assetDao.getByBurstGroupId(kind.finalGroupId)
        // A merged group with fewer than two local rows yields no payload.
        if (members.size < 2) return null
        // The chosen representative must be a group row with a non-blank fingerprint, or the merge
        // is dropped.
        val intoFp = fingerprintId(kind.chosenRepId.toString(), members, fpByLocal) ?: return null
        // Any member without a fingerprint makes fingerprintIds return null and drops the payload.
        val mergedFps = fingerprintIds(
            localIds = members.map { it.mediaId.toString() },
            records = members,
            fpByLocal = fpByLocal,
        ) ?: return null
        // Rows can share a fingerprint: three rows mapping to two fingerprints pass, while two
        // rows mapping to one fail.
        if (mergedFps.size < 2) return null
        return SceneMutationItemDto(
            kind = "merge",
            source = source.raw,
            ownerBurstGroupKey = SceneOwnerBurstGroupKey.encode(kind.finalGroupId),
            memberFingerprintIds = mergedFps.toSet().toList(),
            representativeFingerprintId = intoFp,
            affectedFingerprintIds = mergedFps,
            memberCount = members.size,
        )
    }

    private suspend fun buildDetachPayload(
        kind: TimelineSceneMutationKind.Detach,
        source: SceneMutationSource,
        fpByLocal: Map<String, String>,
    ): SceneMutationItemDto? {
        // Affected rows that already left the group are fetched individually, so detached and solo
        // ids can still be matched.
        val affected = fetchBurstMembersIncludingDetached(
            groupId = kind.groupId,
            affectedLocalIds = kind.result.affectedIds.map { it.toString() },
        )
        val detachedFp = fingerprintId(
            kind.result.detachedId.toString(),
            affected,
            fpByLocal,
        ) ?: return null
        // The detached fingerprint comes first, then the solo one if it resolves; an unresolved
        // solo id is skipped, not fatal.
        val restFps = mutableListOf(detachedFp)
        kind.result.soloId?.let { soloId ->
            fingerprintId(soloId.toString(), affected, fpByLocal)?.let { soloFp ->
                restFps.add(soloFp)
            }
        }
        // These rows only feed memberCount, which becomes null when no remaining member was found.
        val members = affected.filter { it.mediaId in kind.result.remainingMemberIds }
        // Unlike merge and set cover, a remaining member without a fingerprint empties this list
        // instead of dropping the payload.
        val remainingFps = fingerprintIds(
            localIds = kind.result.remainingMemberIds.map { it.toString() },
            records = affected,
            fpByLocal = fpByLocal,
        ).orEmpty()
        // Falls back to the first remaining fingerprint, and is null when none resolved.
        val repFingerprintId = kind.result.remainingRepresentativeId
            ?.let { fingerprintId(it.toString(), affected, fpByLocal) }
            ?: remainingFps.firstOrNull()
        // Detached and solo fingerprints stay ahead of remaining ones, and duplicates are removed.
        val memberFps = restFps.toSet() + remainingFps.toSet()
        if (memberFps.isEmpty()) return null
        return SceneMutationItemDto(
            kind = "detach",
            source = source.raw,
            ownerBurstGroupKey = SceneOwnerBurstGroupKey.encode(kind.groupId),
            memberFingerprintIds = memberFps.toList(),
            representativeFingerprintId = repFingerprintId,
            affectedFingerprintIds = memberFps.toList(),
            detachedFingerprintIds = restFps,
            memberCount = members.takeIf { it.isNotEmpty() }?.size,
        )
    }

    private suspend fun buildSetCoverPayload(
        kind: TimelineSceneMutationKind.SetCover,
        source: SceneMutationSource,
        fpByLocal: Map<String, String>,
    ): SceneMutationItemDto? {
        val members = assetDao.getByBurstGroupId(kind.groupId)
        // As with merge, a group below two rows, an unresolved new representative or any member
        // lacking a fingerprint produces no payload.
        if (members.size < 2) return null
        val repFp = fingerprintId(kind.newRepresentativeId.toString(), members, fpByLocal)
            ?: return null
        val memberFps = fingerprintIds(
            localIds = members.map { it.mediaId.toString() },
            records = members,
            fpByLocal = fpByLocal,
        ) ?: return null
        if (memberFps.size < 2) return null
        return SceneMutationItemDto(
            kind = "set_cover",
            source = source.raw,
            ownerBurstGroupKey = SceneOwnerBurstGroupKey.encode(kind.groupId),
            memberFingerprintIds = memberFps,
            representativeFingerprintId = repFp,
            affectedFingerprintIds = memberFps,
            memberCount = members.size,
        )
    }

    /**
     * Group rows come first, then affected ids missing from the group, looked up one by one; ids
     * that are non-numeric or have no row are skipped.
     */
    private suspend fun fetchBurstMembersIncludingDetached(
        groupId: String,
        affectedLocalIds: List<String>,
    ): List<LocalAssetEntity> {
        val members = assetDao.getByBurstGroupId(groupId).associateBy { it.mediaId }.toMutableMap()
        for (localId in affectedLocalIds) {
            val mediaId = localId.toLongOrNull() ?: continue
            if (mediaId !in members) {
                assetDao.getById(mediaId)?.let { members[mediaId] = it }
            }
        }
        return members.values.toList()
    }

    /**
     * Distinct local ids across all items; null kinds contribute none.
     */
    private suspend fun collectLocalIdsForItems(items: List<SceneMutationPendingItem>): List<String> =
        items.flatMap { item -> item.kind?.let { collectLocalIdsForKind(it) }.orEmpty() }.distinct()

    private suspend fun collectLocalIdsForKind(kind: TimelineSceneMutationKind): List<String> {
        val members = when (kind) {
            is TimelineSceneMutationKind.Merge -> assetDao.getByBurstGroupId(kind.finalGroupId)
            is TimelineSceneMutationKind.Detach ->
                fetchBurstMembersIncludingDetached(kind.groupId, kind.result.affectedIds.map { it.toString() })
            is TimelineSceneMutationKind.SetCover -> assetDao.getByBurstGroupId(kind.groupId)
        }
        return members.map { it.mediaId.toString() }
    }

    /**
     * Null when the id is not a number, when no row in records has that mediaId, or when the map
     * has no non-blank fingerprint for it.
     */
    private fun fingerprintId(
        localId: String,
        records: List<LocalAssetEntity>,
        fpByLocal: Map<String, String>,
    ): String? {
        val mediaId = localId.toLongOrNull() ?: return null
        records.find { it.mediaId == mediaId } ?: return null
        return fpByLocal[localId]?.takeIf { it.isNotBlank() }
    }

    /**
     * All or nothing: one unresolved id returns null. Results keep first-seen order without
     * duplicates, e.g. fingerprints a, a, b give [a, b]; empty input returns null.
     */
    private fun fingerprintIds(
        localIds: List<String>,
        records: List<LocalAssetEntity>,
        fpByLocal: Map<String, String>,
    ): List<String>? {
        val out = mutableListOf<String>()
        val seen = linkedSetOf<String>()
        for (localId in localIds) {
            val fp = fingerprintId(localId, records, fpByLocal) ?: return null
            if (seen.add(fp)) out.add(fp)
        }
        return out.takeIf { it.isNotEmpty() }
    }

    private suspend fun albumQualifiesForPresentationPush(albumId: String): Boolean {
        val detail = detailSnapshotStore.load(albumId) ?: return false
        return detail.visibility.isSharedAlbumVisibility()
    }
}
