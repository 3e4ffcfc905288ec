/*
 * Bridges a shared reconcile callback to album snapshot refreshes.
 */
package com.sysatra.feature.albums

import com.sysatra.feature.common.ShareUploadProgressReconcileCoordinator
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 向 [ShareUploadProgressReconcileCoordinator] 注册回调，
 * 收到通知后刷新 [AlbumsDerivedSnapshotStore] 中的分享上传进度。
 */
@Singleton
class AlbumShareUploadProgressReconciler @Inject constructor(
    private val derivedSnapshotStore: AlbumsDerivedSnapshotStore,
) {
    /**
     * The handler is set only when this singleton is first constructed, so refreshes start only
     * after something injects it.
     */
    init {
        ShareUploadProgressReconcileCoordinator.reconcileHandler = { albumId ->
            derivedSnapshotStore.refreshShareUploadProgress(albumId)
        }
    }
}
