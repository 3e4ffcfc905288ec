package com.sysatra.feature.mosaic.domain

/**
 * 扩量确认上下文：选片池低于最小片数时用于提示用户扩量。
 */
data class MosaicExpandPrompt(
    val kind: MosaicExpandConfirmKind,
    /** 用户已选的种子（自由选片池，可能为空）。 */
    val seedRepresentativeIds: List<String>,
    /** 相册来源的本地相册 id。 */
    val albumLocalIds: Set<String>,
    /** true = 相册菜单触发；false = 自由选片触发。 */
    val isAlbumMenu: Boolean,
)
