/*
 * Decides which share badge a video cell shows by testing its album and sync facts in a fixed
 * order.
 */
package com.sysatra.feature.common

/**
 * 相册内视频共享状态角标。仅共享相册中本人贡献的视频会有非 [None] 状态。
 *
 * - [Shared]：视频已同步。
 * - [Syncing]：视频尚未同步完成。
 * - [LocalOnly]：明确不同步——该相册未开视频同步，或视频时长超出上限。
 */
enum class PhotoGridVideoShareStatus {
    None,
    LocalOnly,
    Syncing,
    Shared;

    companion object {
        fun resolve(
            isVideo: Boolean,
            albumIsSharedWithOthers: Boolean,
            albumIncludeVideo: Boolean,
            durationMs: Long,
            isVideoSynced: Boolean,
            isOwnContribution: Boolean,
        ): PhotoGridVideoShareStatus {
            // A non-video, an album not shared with others, or someone else's contribution gets no
            // badge before any sync fact is read.
            if (!isVideo || !albumIsSharedWithOthers || !isOwnContribution) {
                return None
            }
            if (!albumIncludeVideo) {
                return LocalOnly
            }
            // A video over the cap stays LocalOnly even when isVideoSynced is true.
            if (ShareVideoContract.durationExceedsCapMs(durationMs)) {
                return LocalOnly
            }
            return if (isVideoSynced) Shared else Syncing
        }
    }
}
