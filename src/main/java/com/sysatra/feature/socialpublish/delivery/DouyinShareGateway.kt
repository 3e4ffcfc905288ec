/*
 * Contract for sharing ordered local images with a title, body and hashtags to Douyin, reporting
 * success as a Boolean plus a readable failure message.
 */
package com.sysatra.feature.socialpublish.delivery

import android.content.Context

interface DouyinShareGateway {
    fun isAppInstalled(): Boolean
    fun isConfigured(): Boolean
    suspend fun shareImages(
        orderedLocalIds: List<String>,
        shortTitle: String,
        body: String,
        hashtags: List<String>,
        imageAlbumMode: Boolean,
        sharingContext: Context,
    ): Boolean

    /** 最近一次分享失败的说明；一次读取后清空。 */
    fun consumeLastShareFailureMessage(): String?
}
