/*
 * Two invite delivery forms, WechatMiniProgramCard and Poster, carrying no data.
 */
package com.sysatra.feature.albums

enum class AlbumInviteShareDelivery {
    WechatMiniProgramCard,
    Poster,
}
