/*
 * Adds burst-group members to every album any of their fellow members is in, for the groups
 * touched by clusterChanged, and sums the adds reported by the store.
 */
package com.sysatra.feature.albums

import com.sysatra.core.common.SceneGroupingFeature
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.core.datastore.AlbumMembershipLocalStore

/**
 * 聚类变化后的场景相册同步：
 *   对 clusterChanged 中资产所属的每个 burst group（至少 2 个成员），
 *   取所有成员已在的相册并集，把尚未出现在这些相册里的成员补加进去。
 *   只做 ADD，不做 REMOVE。
 *
 * 返回实际新增的成员数。
 */
object SceneAlbumMembershipSync {

    suspend fun syncGroupsAfterClustering(
        clusterChanged: Set<Long>,
        assetDao: LocalAssetDao,
        membershipStore: AlbumMembershipLocalStore
    ): Int {
        if (!SceneGroupingFeature.isEnabled()) return 0
        if (clusterChanged.isEmpty()) return 0
        val changedEntities = assetDao.getByMediaIdsSafe(clusterChanged.toList())
        // Null and blank group ids are dropped, and the set means a group with several changed
        // assets is processed once.
        val changedGroupIds = changedEntities
            .mapNotNull { it.burstGroupId }
            .filter { it.isNotBlank() }
            .toSet()
        if (changedGroupIds.isEmpty()) return 0

        var totalPropagated = 0
        for (groupId in changedGroupIds) {
            val members = assetDao.getByBurstGroupId(groupId)
            if (members.size < 2) continue
            // The membership store is keyed by the mediaId as a string.
            val memberLocalIds = members.map { it.mediaId.toString() }
            val sourceAlbums = membershipStore.unionAlbumIdsForLocalIds(memberLocalIds)
            if (sourceAlbums.isEmpty()) continue
            for (albumId in sourceAlbums) {
                val alreadyVisible = membershipStore.visibleLocalIds(albumId)
                // For example, with members 1, 2, 3 and album visible ids {1}, toAdd is [2, 3].
                val toAdd = memberLocalIds.filter { it !in alreadyVisible }
                if (toAdd.isNotEmpty()) {
                    // The store's returned count is summed, not toAdd.size.
                    totalPropagated += membershipStore.applyAdds(albumId, toAdd)
                }
            }
        }
        return totalPropagated
    }

}
