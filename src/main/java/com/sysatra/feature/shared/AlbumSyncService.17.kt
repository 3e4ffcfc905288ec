package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumMembershipLocalStore
import com.sysatra.core.model.AlbumContentDedup
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class AlbumSyncService @Inject constructor(
    private val membershipStore: AlbumMembershipLocalStore,
    private val contributeTargetStore: AlbumContributeTargetStore,
) {
    // 内存冷却表：album 被标记无法处理后，30s 内视为冷却中。
    private val flushUnprocessableUntilMs = ConcurrentHashMap<String, Long>()

    /**
     * 应用 enrolled 的 flush add 结果，分三步：① 清掉本次未就绪的分享视频；
     * ② PATCH 判定已在册（[FlushAddResult.alreadyInAlbumItems]）的 ghost pending 行 →
     * [AlbumMembershipLocalStore.applyRemoves]；③ 其余 pending 行逐行
     * [AlbumMembershipLocalStore.markSynced]（优先用 fingerprintId，缺失时退回 [fpByLocal]）。
     *
     * 仅当 `added>0 || alreadyInAlbum>0` 且 `syncFailed==0` 时返回 true；无进度时直接返回，不做收敛。
     */
    private suspend fun applyEnrolledAdds(
        albumId: String,
        result: FlushAddResult,
        pendingLocalIds: List<String>,
        fpByLocal: Map<String, String?>,
        deferredLocalIds: Set<String>,
        viaAlbumContribute: Boolean,
        sharedOwnerNeedsShare: Boolean,
    ): Boolean {
        // Runs before the progress check, so unready share videos are cleared even when nothing
        // was added.
        clearUnreadyShareVideos(albumId, result.unreadyVideoLocalIds)
        if (result.added <= 0 && result.alreadyInAlbum <= 0) {
            // Both counts are non-positive here, so this is always false and no pending row is
            // removed or marked synced.
            return (result.added > 0 || result.alreadyInAlbum > 0) && result.syncFailed == 0
        }
        if (viaAlbumContribute) {
            contributeTargetStore.mark(albumId)
        }
        // ②：PATCH 判定已在册（alreadyInAlbumItems）的 ghost pending 行 → applyRemoves。
        val ghostIds = AlbumContentDedup.ghostPendingLocalIds(
            pendingLocalIds.map { local ->
                Pair(local, membershipStore.fingerprintId(albumId, local) ?: fpByLocal[local])
            },
            result.alreadyInAlbumItems,
        ).toSet()
        if (ghostIds.isNotEmpty()) membershipStore.applyRemoves(albumId, ghostIds.toList())
        // ③：其余逐行 markSynced，排除延期 / ghost / 未就绪分享视频（FlushAddResult.unreadyVideoLocalIds）。
        // viaAlbumContribute 或 sharedOwnerNeedsShare 时跳过 markShareImageSynced。
        for (local in pendingLocalIds) {
            // Ghost rows were already removed above, and deferred or unready rows must stay
            // pending for a later flush.
            if (local in deferredLocalIds || local in ghostIds || local in result.unreadyVideoLocalIds) continue
            val fp = membershipStore.fingerprintId(albumId, local) ?: fpByLocal[local]
            membershipStore.markSynced(albumId, local, fp)
            if (!viaAlbumContribute && !sharedOwnerNeedsShare) {
                membershipStore.markShareImageSynced(albumId, local)
            }
        }
        // Rows may already be marked synced above and this still returns false if any sync failed.
        return (result.added > 0 || result.alreadyInAlbum > 0) && result.syncFailed == 0
    }

    private fun isFlushCoolingDown(albumId: String): Boolean {
        if (albumId.isBlank()) return false
        val until = flushUnprocessableUntilMs[albumId] ?: return false
        return if (until > System.currentTimeMillis()) {
            true
        } else {
            // Two-argument remove deletes only if the deadline is unchanged, so a concurrent
            // re-mark with a newer deadline survives.
            flushUnprocessableUntilMs.remove(albumId, until)
            false
        }
    }

    private fun markFlushUnprocessable(albumId: String) {
        if (albumId.isBlank()) return
        // Marking at t=1_000 cools until 31_000, and marking again restarts the 30s window.
        flushUnprocessableUntilMs[albumId] = System.currentTimeMillis() + 30_000L
    }

    fun clearFlushCooldown(albumId: String) {
        if (albumId.isBlank()) return
        flushUnprocessableUntilMs.remove(albumId)
    }
}
