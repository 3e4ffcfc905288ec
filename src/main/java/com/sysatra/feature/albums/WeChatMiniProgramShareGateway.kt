/*
 * Sends an album invite as a WeChat mini program card. Callers check isAvailable first. @Throws
 * exposes the failure as a checked exception to Java callers.
 */
package com.sysatra.feature.albums

import android.graphics.Bitmap
import kotlin.jvm.Throws

interface WeChatMiniProgramShareGateway {
    val isAvailable: Boolean

    @Throws(WeChatMiniProgramShareUnavailable::class)
    suspend fun shareAlbumInvite(
        mpShareToken: String,
        webpageUrl: String,
        cardTitle: String,
        coverBitmap: Bitmap,
    )
}
