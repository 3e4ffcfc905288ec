/*
 * Process-wide holder for an optional suspend reconcile callback and the active album id.
 */
package com.sysatra.feature.common

/** 分享上传进度对账协调器。 */
object ShareUploadProgressReconcileCoordinator {
    var reconcileHandler: (suspend (albumId: String?) -> Unit)? = null

    /** 当前活动的群 id。 */
    @Volatile
    var activeAlbumId: String? = null

    val hasHandler: Boolean get() = reconcileHandler != null
}
