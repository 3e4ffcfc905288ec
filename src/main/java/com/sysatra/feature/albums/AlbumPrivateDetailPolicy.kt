/*
 * Pure decisions for the private album detail screen: which photo list seeds an optimistic merge,
 * how grid and session photos are merged without duplicates, and how the pending-server-sync flag
 * gates flushing, hydrating, persisting the grid into membership and the stale flag on session
 * restore. The methods hold no state. Flush-before-hydrate and skip-hydrate follow
 * needsServerSync, while persist-grid and ignore-stale follow its inverse.
 */
package com.sysatra.feature.albums

/**
 * 私有相册详情快照/写回的纯函数策略。
 */
internal object AlbumPrivateDetailPolicy {

    /**
     * UI 上保留的列表：全量非空时用全量；否则用片段顶替全量。
     */
    fun seedPhotosForOptimisticMerge(
        allPhotos: List<AlbumDetailPhotoItem>,
        sessionPhotos: List<AlbumDetailPhotoItem>
    ): List<AlbumDetailPhotoItem> =
        if (allPhotos.isNotEmpty()) allPhotos else sessionPhotos

    /**
     * 片段与全量格对齐：全量为主、片段补齐；单侧空时直接采用非空一侧。
     * 按 fingerprintId → localAssetId → mediaId 取键去重，键为空的项丢弃。
     */
    fun unionGridAndSessionPhotos(
        allPhotos: List<AlbumDetailPhotoItem>,
        sessionPhotos: List<AlbumDetailPhotoItem>
    ): List<AlbumDetailPhotoItem> = when {
        // An empty session list returns allPhotos unchanged, so duplicates and items without a key
        // survive on this path and the next.
        sessionPhotos.isEmpty() -> allPhotos
        allPhotos.isEmpty() -> sessionPhotos
        else -> {
            val seen = LinkedHashSet<String>()
            val out = ArrayList<AlbumDetailPhotoItem>(allPhotos.size + sessionPhotos.size)
            // Grid items come first, so on a duplicate key the grid item wins; e.g. grid [A(fp=x)]
            // plus session [B(fp=x), C(local=y)] gives [A, C].
            for (item in allPhotos + sessionPhotos) {
                val key = item.fingerprintId?.takeIf { it.isNotBlank() }
                    ?: item.localAssetId?.takeIf { it.isNotBlank() }
                    ?: item.mediaId?.toString()
                    ?: ""
                // Items with no usable key, including a blank fingerprint and local id with a null
                // mediaId, are dropped.
                if (key.isNotBlank() && seen.add(key)) out.add(item)
            }
            out
        }
    }

    /**
     * 契约：当 !needsServerSync 时永远为 false；当 needsServerSync 时与 isDetailStale 相同。
     */
    fun sessionRestoreStaleFlag(isDetailStale: Boolean, needsServerSync: Boolean): Boolean =
        if (shouldIgnoreSnapshotStaleForSessionRestore(needsServerSync)) false else isDetailStale

    /**
     * 显式移除总是放行；否则仅当新数量为正且不少于现有数量时接受写回。
     */
    fun shouldAcceptSessionWriteBack(
        existingCount: Int,
        incomingCount: Int,
        isExplicitRemoval: Boolean
    ): Boolean =
        if (isExplicitRemoval) true
        else incomingCount > 0 && incomingCount >= existingCount

    /**
     * 有待同步写入时，需先 flush 再 hydrate。
     */
    fun shouldFlushPendingBeforeHydrate(needsServerSync: Boolean): Boolean =
        needsServerSync

    /**
     * 仅在无待同步写入时，允许把首屏格写入成员关系。
     */
    fun shouldPersistGridIntoMembership(needsServerSync: Boolean): Boolean =
        !needsServerSync

    /**
     * 有待同步写入时，会话恢复后跳过 hydrate。
     */
    fun shouldSkipHydrateAfterSessionRestore(needsServerSync: Boolean): Boolean =
        needsServerSync

    /**
     * sessionRestoreStaleFlag derives from this: with no pending sync, the snapshot's stale flag
     * is ignored.
     */
    fun shouldIgnoreSnapshotStaleForSessionRestore(needsServerSync: Boolean): Boolean =
        !needsServerSync

    /**
     * 共享或协作者相册需剪除成员关系中的残留项。
     */
    fun shouldPruneMembershipGhosts(isSharedOrContributor: Boolean): Boolean =
        isSharedOrContributor
}
