/*
 * Turns a cloud-entity state into three yes/no decisions that gate share API calls, mutations and
 * invite creation.
 */
package com.sysatra.feature.albums

import com.sysatra.core.datastore.AlbumPendingCreateStore

/**
 * 分享 API 前置门禁，按 [AlbumPendingCreateStore.SharingCloudEntityState] 判定。
 *
 * 纯逻辑便于单测。
 */
object AlbumSharingCloudEntityGate {

    /** true：云端实体未就绪，不得发起分享 API。 */
    fun blocksShareApis(state: AlbumPendingCreateStore.SharingCloudEntityState): Boolean = when (state) {
        // Only Ready unblocks; every other state, LocalOnly included, blocks share APIs.
        AlbumPendingCreateStore.SharingCloudEntityState.Ready -> false
        else -> true
    }

    /** LocalOnly 时须先提升为云端实体再做修改。 */
    fun shouldPromoteBeforeMutation(state: AlbumPendingCreateStore.SharingCloudEntityState): Boolean = when (state) {
        // LocalOnly both blocks share APIs and requires promotion first, yet it is the one state
        // that allows invite creation without status.
        AlbumPendingCreateStore.SharingCloudEntityState.LocalOnly -> true
        else -> false
    }

    /** 仅 LocalOnly 允许不看状态直接创建邀请。 */
    fun allowsInviteCreateWithoutStatus(state: AlbumPendingCreateStore.SharingCloudEntityState): Boolean =
        state == AlbumPendingCreateStore.SharingCloudEntityState.LocalOnly
}
