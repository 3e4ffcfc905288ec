/*
 * Decides whether a synced album should be trimmed locally and, if so, which local assets to
 * delete so that at most a fixed number of display groups survive. shouldTrimOwnedAlbum is the
 * gate. overflowingLocalAssetIds sorts members newest first and gets a group key for each from
 * groupKeys. It keeps the first capacity distinct keys and returns every member outside them, so
 * members sharing a duplicate or burst group cost one slot.
 */
package com.sysatra.core.database

import com.sysatra.core.common.SceneGroupingFeature

/** 本地截取规则（自动滚动 FIFO + 同组视作同一张照片）。 */
object AlbumRollingFifo {

    /**
     * Default capacity, counted in display groups rather than raw members.
     */
    const val CAPACITY: Int = 15

    /**
     * 判断当前同步更新是否应在本地截取 [albumId] 至 [CAPACITY] 张。
     *
     * 已缓存为 rolling 的专辑，或本人创作的 rolling 专辑需要裁剪；共创者不裁剪。
     *
     * @param albumId 正在同步的专辑
     * @param cachedRollingAlbumId 当前已缓存为 rolling-following 的专辑 id（无则空串）
     * @param snapshotType 详情/列表返回的专辑类型
     * @param createdByCurrentUser 详情/列表返回的 createdByCurrentUser
     * @param isContributor 是否共创者（防御：共创不收紧）
     */
    fun shouldTrimOwnedAlbum(
        albumId: String,
        cachedRollingAlbumId: String,
        snapshotType: String?,
        createdByCurrentUser: Boolean?,
        isContributor: Boolean,
    ): Boolean {
        // The contributor check runs first, so it overrides both the cached-id match and the
        // snapshot test.
        if (isContributor) return false
        if (albumId.isBlank()) return false
        // A blank cached id never matches, so no album counts as cached rolling when nothing is
        // cached.
        if (
            cachedRollingAlbumId.isNotBlank() &&
            albumId == cachedRollingAlbumId
        ) {
            return true
        }
        // Otherwise both the exact type "rolling" and an explicit true are needed; a null
        // createdByCurrentUser yields false.
        return snapshotType == "rolling" &&
            createdByCurrentUser == true
    }

    /**
     * 截取：返回应从本地删除的 localAssetId 列表。
     *
     * 规则：
     * 1. 同组成员（同 dup / burst 组）视为**一张**。
     * 2. 按 addedSequence 从新到旧保留前 [capacity] 个展示组；不足 [capacity] 组时不删除。
     * 3. 不在保留组中的成员全部删除；保留组的成员全部保留。
     *
     * @param liveMembers 现存成员（顺序不限，内部会重新排序）
     * @param assetsById 已解析 mediaId 的投影
     */
    fun overflowingLocalAssetIds(
        liveMembers: List<Member>,
        assetsById: Map<Long, LocalAssetGridProjection>,
        capacity: Int = CAPACITY,
    ): List<String> {
        // Blank ids are dropped before counting; with capacity 15 and at most 15 non-blank members
        // there are at most 15 groups, so nothing is deleted.
        val normalized = liveMembers.filter { it.localAssetId.isNotBlank() }
        if (normalized.size <= capacity) return emptyList()

        // Newest addedSequence first; equal sequences fall back to id order so the result is
        // deterministic.
        val byId = normalized.sortedWith(
            compareByDescending<Member> { it.addedSequence }.thenBy { it.localAssetId },
        )

        val groupKeyByLocalId = groupKeys(byId, assetsById)
        val keepGroupKeys = linkedSetOf<String>()
        for (member in byId) {
            // groupKeys returns a key for every member id, so the self-key fallback only guards
            // the lookup.
            val gk = groupKeyByLocalId[member.localAssetId] ?: selfKey(member.localAssetId)
            // A group is claimed by its newest member; older members of a kept group skip here
            // without using a slot.
            if (keepGroupKeys.contains(gk)) continue
            if (keepGroupKeys.size >= capacity) break
            keepGroupKeys.add(gk)
        }

        // Fewer distinct groups than capacity means nothing is deleted, e.g. 20 members in 12
        // groups with capacity 15.
        if (keepGroupKeys.size < capacity) return emptyList()

        // Deletion is per group: every member of a kept group stays, and every other member is
        // returned in newest-first order.
        return byId.mapNotNull { member ->
            val gk = groupKeyByLocalId[member.localAssetId] ?: selfKey(member.localAssetId)
            if (keepGroupKeys.contains(gk)) null else member.localAssetId
        }
    }

    data class Member(val localAssetId: String, val addedSequence: Long)

    /**
     * Maps each local id to a "dup:", "burst:" or "self:" key; ids that don't parse as Long or
     * have no projection get a self key.
     */
    private fun groupKeys(
        members: List<Member>,
        assetsById: Map<Long, LocalAssetGridProjection>,
    ): Map<String, String> {
        val ids = members.map { it.localAssetId }.toSet()
        val byMediaId = members.mapNotNull { m ->
            m.localAssetId.toLongOrNull()?.let { assetsById[it] }
        }
        /**
         * Counts cover only these members, so a group id seen on a single live member merges
         * nothing.
         */
        val dupCounts = byMediaId
            .mapNotNull { it.duplicateGroupId?.takeIf(String::isNotBlank) }
            .groupingBy { it }
            .eachCount()
        /**
         * With the feature off the counts are empty, so no burst key is ever produced.
         */
        val burstCounts = if (SceneGroupingFeature.isEnabled()) {
            byMediaId
                .mapNotNull { it.burstGroupId?.takeIf(String::isNotBlank) }
                .groupingBy { it }
                .eachCount()
        } else {
            emptyMap()
        }
        return ids.associateWith { localId ->
            val proj = localId.toLongOrNull()?.let { assetsById[it] }
            // A duplicate group takes precedence over a burst group, and either needs at least two
            // members present.
            proj?.duplicateGroupId?.takeIf(String::isNotBlank)?.let { dup ->
                if ((dupCounts[dup] ?: 0) >= 2) return@associateWith "dup:$dup"
            }
            proj?.burstGroupId?.takeIf(String::isNotBlank)?.let { burst ->
                if ((burstCounts[burst] ?: 0) >= 2) return@associateWith "burst:$burst"
            }
            selfKey(localId)
        }
    }

    /**
     * The prefix keeps self keys distinct from group keys.
     */
    private fun selfKey(localAssetId: String): String = "self:$localAssetId"
}
