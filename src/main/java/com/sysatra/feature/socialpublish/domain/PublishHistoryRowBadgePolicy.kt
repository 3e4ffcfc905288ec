/*
 * Maps a publish-history row to a source badge, then maps that badge to its colors and label
 * resource. Longform rows get a badge from their genre. Short posts get one from a channel that
 * resolvedChannel picks: the stored channel first, then a longform suggestion from the photo
 * count, then the platform.
 */
package com.sysatra.feature.socialpublish.domain

import androidx.compose.ui.graphics.Color
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R

/** 发布历史条目来源徽章 */
object PublishHistoryRowBadgePolicy {

  private val longformAccent = Color(0xFF5E5CE6)

  sealed class Badge {
    data object Longform : Badge()
    data object Memoir : Badge()
    data class ShortPost(val platform: SocialPlatform) : Badge()
  }

  fun badge(
    kind: PublishHistoryRowSnapshot.Kind,
    storedChannel: DraftPreviewChannel?,
    platform: SocialPlatform?,
    photoCount: Int,
    genre: ArticleDraftGenre = ArticleDraftGenre.LONGFORM,
  ): Badge? =
    when (kind) {
      PublishHistoryRowSnapshot.Kind.LONGFORM ->
        if (genre == ArticleDraftGenre.MEMOIR) Badge.Memoir else Badge.Longform
      // A short post can still show the Longform badge when its resolved channel is LONGFORM.
      PublishHistoryRowSnapshot.Kind.SHORT_POST -> {
        val ch = resolvedChannel(storedChannel, platform, photoCount)
        when {
          ch == DraftPreviewChannel.LONGFORM -> Badge.Longform
          // When the resolved channel has no social platform, the row falls back to the raw
          // platform, and gets no badge if that is null too.
          ch != null && ch.socialPlatform != null -> Badge.ShortPost(ch.socialPlatform!!)
          platform != null -> Badge.ShortPost(platform)
          else -> null
        }
      }
    }

  /** 未存渠道时，按照片数建议或平台推断渠道 */
  fun resolvedChannel(
    storedChannel: DraftPreviewChannel?,
    platform: SocialPlatform?,
    photoCount: Int,
  ): DraftPreviewChannel? {
    // A stored channel always wins, so photo count and platform are only consulted for rows saved
    // without one.
    if (storedChannel != null) return storedChannel
    val suggestion = DraftChannelSuggestPolicy.suggestion(photoCount)
    if (suggestion is DraftChannelSuggestPolicy.Suggestion.PreferLongform) {
      return DraftPreviewChannel.LONGFORM
    }
    return platform?.let { DraftPreviewChannel.from(it) }
  }

  /**
   * Backgrounds are the same accent as the content color at 0.12 alpha, so label and fill stay
   * matched.
   */
  fun badgeBackgroundColor(badge: Badge): Color =
    when (badge) {
      is Badge.ShortPost -> badge.platform.badgeAccentColor().copy(alpha = 0.12f)
      Badge.Longform -> longformAccent.copy(alpha = 0.12f)
      Badge.Memoir -> SysaTraColors.primary.copy(alpha = 0.12f)
    }

  fun badgeContentColor(badge: Badge): Color =
    when (badge) {
      is Badge.ShortPost -> badge.platform.badgeAccentColor()
      Badge.Longform -> longformAccent
      Badge.Memoir -> SysaTraColors.primary
    }

  /**
   * The exhaustive when over SocialPlatform fails to compile if a platform is added without a
   * label here.
   */
  fun badgeLabelRes(badge: Badge): Int =
    when (badge) {
      is Badge.ShortPost ->
        when (badge.platform) {
          SocialPlatform.WECHAT_MOMENTS -> R.string.publish_platform_wechat_moments
          SocialPlatform.XIAOHONGSHU -> R.string.publish_platform_xiaohongshu
          SocialPlatform.DOUYIN -> R.string.publish_platform_douyin
          SocialPlatform.DIANPING -> R.string.publish_platform_dianping
          SocialPlatform.INSTAGRAM -> R.string.publish_platform_instagram
        }
      Badge.Longform -> PublishHistoryCopy.longformBadgeRes()
      Badge.Memoir -> R.string.draft_preview_genre_memoir
    }

  /**
   * Dianping reuses the app primary color, the same accent that Memoir badges use.
   */
  private fun SocialPlatform.badgeAccentColor(): Color =
    when (this) {
      SocialPlatform.WECHAT_MOMENTS -> Color(0xFF07C160)
      SocialPlatform.XIAOHONGSHU -> Color(0xFFFF2742)
      SocialPlatform.DOUYIN -> Color(0xFF1C1C1E)
      SocialPlatform.DIANPING -> SysaTraColors.primary
      SocialPlatform.INSTAGRAM -> Color(0xFFE1306C)
    }
}
