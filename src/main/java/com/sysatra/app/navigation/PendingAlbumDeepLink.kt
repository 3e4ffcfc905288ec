package com.sysatra.app.navigation

/** 待处理的专辑深链，如邀请链接打开专辑详情 */
data class PendingAlbumDeepLink(
    val albumId: String,
    val openOriginalInbox: Boolean = false
)
