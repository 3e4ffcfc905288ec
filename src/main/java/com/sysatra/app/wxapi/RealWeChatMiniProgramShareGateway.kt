/*
 * Sends an album invite to WeChat as a mini program card after checking configuration, WeChat
 * installation and the thumbnail; every failed step surfaces as WeChatMiniProgramShareUnavailable,
 * so callers handle one error type.
 */
package com.sysatra.app.wxapi

import android.graphics.Bitmap

import com.sysatra.core.common.Config
import com.sysatra.feature.albums.WeChatMiniProgramCardBuilder
import com.sysatra.feature.albums.WeChatMiniProgramShareGateway
import com.sysatra.feature.albums.WeChatMiniProgramShareUnavailable

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shares an album invite as a WeChat mini program card.
 */
@Singleton
class RealWeChatMiniProgramShareGateway @Inject constructor() : WeChatMiniProgramShareGateway {

  /**
   * Recomputed on each read, so it reflects WeChat being installed or removed since the last
   * check.
   */
  override val isAvailable: Boolean
    get() = Config.wechatMiniProgramShareConfigured && WeChatApiHolder.isWeChatInstalled()

  override suspend fun shareAlbumInvite(
    mpShareToken: String,
    webpageUrl: String,
    cardTitle: String,
    coverBitmap: Bitmap,
  ) {
    if (!Config.wechatMiniProgramShareConfigured) {
      throw WeChatMiniProgramShareUnavailable()
    }
    if (!WeChatApiHolder.isWeChatInstalled()) {
      throw WeChatMiniProgramShareUnavailable()
    }
    // Encodes the cover as the card's image data; a null result aborts the share.
    val thumbData =
      coverBitmap?.let { WeChatMiniProgramCardBuilder.hdImageData(it) }
        ?: throw WeChatMiniProgramShareUnavailable()

    // The card is sent on the main dispatcher, and a false return raises the same unavailable
    // error below.
    val sent = withContext(Dispatchers.Main) {
      WeChatApiHolder.sendMiniProgramCard(
        "gh_placeholder",
        WeChatMiniProgramCardBuilder.mpShareCardPath(mpShareToken),
        webpageUrl.orEmpty(),
        cardTitle,
        thumbData,
      )
    }
    if (!sent) {
      throw WeChatMiniProgramShareUnavailable()
    }
  }
}
