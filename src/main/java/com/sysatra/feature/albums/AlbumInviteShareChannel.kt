/*
 * Two invite share channels, WechatCard and Poster, carrying no data.
 */
package com.sysatra.feature.albums

enum class AlbumInviteShareChannel {
    WechatCard,
    Poster,
}
