package com.sysatra.feature.timeline

import android.util.Log
import com.sysatra.core.database.LocalAssetDao
import com.sysatra.core.database.PrintQueueDao
import com.sysatra.core.database.deleteBatchSafe
import com.sysatra.core.database.deleteByMediaIdsSafe
import com.sysatra.core.database.getByMediaIdsSafe
import com.sysatra.feature.albums.AlbumLifecycleBatchStore
import com.sysatra.feature.albums.AlbumsDerivedSnapshotStore
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TimelineRepository @Inject constructor(
    private val assetDao: LocalAssetDao,
    private val printQueueDao: PrintQueueDao,
    /**
     * 相册派生快照；时间线删除后调用 [AlbumsDerivedSnapshotStore.refreshAfterLibraryDeletion] 刷新。
     */
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
    /** 从持久化 AI 批次里摘除已删的 mediaId。 */
    private val albumLifecycleBatchStore: AlbumLifecycleBatchStore
) {

    private companion object

    /**
     * 从本地库清除已删除的资源：
     * - 清理人脸归属、资源行和打印队列
     * - 重新整理受影响的重复组与连拍组
     * - 从 AI 批次中摘除已删项
     */
    private suspend fun purgeDeletedAssetsLocked(mediaIds: List<Long>) {
        // Rows must be read before the deletes below, because the group ids and fingerprints come
        // only from them.
        val deletedEntities = assetDao.getByMediaIdsSafe(mediaIds)
        // Blank ids are skipped, and the set makes a group shared by several deleted assets
        // reconcile only once.
        val duplicateGroupIds = deletedEntities.mapNotNull { it.duplicateGroupId }.filter { it.isNotBlank() }.toSet()
        val burstGroupIds = deletedEntities.mapNotNull { it.burstGroupId }.filter { it.isNotBlank() }.toSet()
        // The batch store takes ids as strings.
        val mediaIdsStr = mediaIds.map { it.toString() }
        val fingerprints = deletedEntities.mapNotNull { it.serverFingerprintId }.filter { it.isNotBlank() }
        pruneFaceMemberships(mediaIds)
        assetDao.deleteByMediaIdsSafe(mediaIds)
        printQueueDao.deleteBatchSafe(mediaIds)
        // This runs after the deletes, so each group is re-read without its removed members.
        val reconciledEntities = buildList {
            duplicateGroupIds.forEach { groupId ->
                addAll(LibraryDeletionGroupReconciler.reconcileDuplicateGroup(assetDao.getByDuplicateGroupId(groupId)))
            }
            burstGroupIds.forEach { groupId ->
                addAll(LibraryDeletionGroupReconciler.reconcileBurstGroup(assetDao.getByBurstGroupId(groupId)))
            }
        }
        if (reconciledEntities.isNotEmpty()) {
            assetDao.upsertAll(reconciledEntities)
        }
        // 批次清理失败时忽略
        runCatching {
            // A failure here does not propagate, and the local purge above stays done.
            albumLifecycleBatchStore.pruneRemovedPhotosFromAIBatches(
                mediaIdsStr,
                fingerprints
            )
        }
    }

    /**
     * 删库后同步时间线相册列表派生缓存，避免已删除呈现仍在相册栅格中。
     */
    private suspend fun notifyAlbumListAfterDeletion() {
        // A refresh failure is only logged, and the deletion stands.
        runCatching { derivedSnapshotStore.refreshAfterLibraryDeletion() }
            .onFailure { e ->
                Log.w("TimelineDeletionPurge", "album list refresh after deletion failed", e)
            }
    }

}
