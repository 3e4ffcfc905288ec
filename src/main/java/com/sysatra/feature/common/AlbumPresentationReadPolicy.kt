package com.sysatra.feature.common

import com.sysatra.core.model.AlbumPoliciesDefaults

/**
 * 集中定义相册 presentation 元数据与 contributor 快照同步的读语义。
 *
 * - 本人创建：不尝试 contributor 快照同步。
 * - shared_with_others 或经 album access 拉详情：使用服务端 presentation 元数据；
 *   经 album access 拉详情时仅可贡献者尝试 contributor 快照同步。
 */
object AlbumPresentationReadPolicy {

    fun usesServerPresentationMetadata(
        visibility: String,
        loadsDetailViaAlbumAccess: Boolean,
    ): Boolean = AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility) || loadsDetailViaAlbumAccess

    fun shouldAttemptContributorSnapshotSync(
        createdByCurrentUser: Boolean,
        visibility: String,
        loadsDetailViaAlbumAccess: Boolean,
        canContribute: Boolean,
    ): Boolean {
        // The creator never attempts a contributor snapshot sync, even for shared albums.
        if (createdByCurrentUser) return false
        // An album that is neither shared with others nor loaded via album access never syncs.
        if (!usesServerPresentationMetadata(visibility, loadsDetailViaAlbumAccess)) return false
        // Only album-access loads depend on canContribute; shared albums loaded otherwise always
        // attempt a sync.
        if (loadsDetailViaAlbumAccess) return canContribute
        return true
    }
}
