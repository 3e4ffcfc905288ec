package com.sysatra.feature.common

/** 相册格子角标同步语义。 */
enum class AlbumGridSyncBadge {
    /** 当前相册排队中或同步中的照片 */
    Uploading,

    /** 在线相册内：最近同步失败 */
    Failed,
}
