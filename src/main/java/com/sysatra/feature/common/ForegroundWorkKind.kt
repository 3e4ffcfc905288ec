/*
 * Lists the kinds of foreground work. networkPriority fixes their order for network traffic, and
 * isNetworkUpload checks membership in that list.
 */
package com.sysatra.feature.common

/**
 * 前台工作类型。
 */
enum class ForegroundWorkKind {
    AlbumServerSync,
    SceneTopologyDrain,
    PersonTagDrain,
    OriginalUpload,
    ShareImageDrain,
    ShareVideoDrain,
    LiveMotionDrain,
    ;

    /**
     * Every current entry appears in networkPriority, so this is true for all kinds; an entry
     * added later but left out of the list would return false.
     */
    val isNetworkUpload: Boolean
        get() = this in networkPriority

    companion object {
        /** 前台网络流量优先级顺序。 */
        val networkPriority: List<ForegroundWorkKind> = listOf(
            AlbumServerSync,
            SceneTopologyDrain,
            PersonTagDrain,
            OriginalUpload,
            ShareImageDrain,
            ShareVideoDrain,
            LiveMotionDrain,
        )
    }
}
