/*
 * Fixed constants read by presentation-push code, with no state or behaviour of their own.
 */
package com.sysatra.feature.shared

import com.sysatra.core.model.AlbumPhotoListVisibility

/** 共享相册展示推送策略：日志标签与照片可见范围。 */
object SharedAlbumPresentationPushPolicy {
    const val logTag: String = "SharedAlbumPresentationPush"

    /**
     * Uses the All visibility value for the pushed photo list.
     */
    val photoVisibility: AlbumPhotoListVisibility = AlbumPhotoListVisibility.All
}
