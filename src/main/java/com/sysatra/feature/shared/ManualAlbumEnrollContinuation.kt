package com.sysatra.feature.shared

import com.sysatra.core.datastore.AuthTokenStore
import com.sysatra.core.datastore.ManualAlbumEnrollContinuationStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import javax.inject.Inject
import javax.inject.Singleton

/** Returns the distinct, non-blank ids of [localIds] that are not yet in [indexedLocalIds]. */
fun manualEnrollIdsToRemember(
    localIds: Collection<String>,
    indexedLocalIds: Set<String>,
): List<String> = localIds
    .filter { it.isNotBlank() && it !in indexedLocalIds }
    .distinct()

/**
 * 手动加入相册的待补 enroll 队列：本地照片入队时可能还没有 vector_id，
 * 待其成为本地索引后再提交。
 *
 * 按 **相册** 持久化：
 * [remember] 写入；[drain] 把“已成为本地索引”的待补 id 提交给 enroll，[enroll] 返回的 id
 * 留在队列中下次再试；条目清空才移除。
 *
 * **键是 authUserId**：队列按 uid 分区，换号后不会把旧用户 pending 的 local_ids /
 * albumId 拿去续传到新用户。
 */
@Singleton
class ManualAlbumEnrollContinuation @Inject constructor(
    private val store: ManualAlbumEnrollContinuationStore,
    private val tokenStore: AuthTokenStore,
) {
    // load/save 的 read-modify-write 在挂起点后，需用互斥串行化防丢失更新。
    private val mutex = Mutex()

    /** 记下 [albumId] 的待补 local_id（去空白/去重）。 */
    suspend fun remember(albumId: String, localIds: Collection<String>) {
        // Without a user id nothing is queued, because the queue is keyed by uid.
        val uid = currentUserId() ?: return
        if (albumId.isBlank()) return
        val fresh = localIds.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        if (fresh.isEmpty()) return
        mutex.withLock {
            val current = store.load(uid).toMutableMap()
            // Union with existing ids: {a} plus fresh {a,b} stores {a,b}.
            current[albumId] = (current[albumId] ?: emptySet()) + fresh
            store.save(uid, current)
        }
    }

    /**
     * 续传：对每个相册，把“已是本地索引”的待补 id 经 [enroll] 提交；
     * [enroll] 返回的 id 留待下次，其余从队列移除。条目清空才移除条目。
     */
    suspend fun drain(
        indexedLocalIds: Set<String>,
        enroll: suspend (albumId: String, localIds: List<String>) -> Set<String>,
    ) {
        val uid = currentUserId() ?: return
        if (indexedLocalIds.isEmpty()) return
        // Snapshot under the lock, then call enroll outside it, so remember is not blocked while
        // enroll suspends.
        val pending = mutex.withLock { store.load(uid) }
        if (pending.isEmpty()) return

        // 逐相册串行提交（每个相册一个 enroll）。
        val committed = mutableListOf<Pair<String, Set<String>>>() // albumId → 已提交 ids
        for ((albumId, ids) in pending) {
            val ready = ids.intersect(indexedLocalIds)
            if (ready.isEmpty()) continue
            val remaining = enroll(albumId, ready.sorted())
            // Returned ids that were never in ready have no effect. For example, ready {a,b} with
            // remaining {b,z} gives done {a}.
            val done = ready - remaining
            if (done.isNotEmpty()) committed += albumId to done
        }
        if (committed.isEmpty()) return

        // Reload under the lock and subtract only the accepted ids, so ids that remember added
        // while enroll was running are kept rather than overwritten by the earlier snapshot.
        mutex.withLock {
            val current = store.load(uid).toMutableMap()
            for ((albumId, accepted) in committed) {
                // If the album entry vanished meanwhile, the difference is empty and the entry
                // stays removed.
                val left = (current[albumId] ?: emptySet()) - accepted
                if (left.isEmpty()) current.remove(albumId) else current[albumId] = left
            }
            store.save(uid, current)
        }
    }

    /**
     * 把当前用户队列里的全部待补 id 视为已索引，交给 [drain] 提交。
     */
    suspend fun drainAll(
        enroll: suspend (albumId: String, localIds: List<String>) -> Set<String>,
    ) {
        val uid = currentUserId() ?: return
        val pending = store.load(uid)
        drain(indexedLocalIds = pending.values.flatten().toSet(), enroll = enroll)
    }

    private suspend fun currentUserId(): String? =
        tokenStore.getUserId()?.trim()?.takeIf { it.isNotEmpty() }
}
