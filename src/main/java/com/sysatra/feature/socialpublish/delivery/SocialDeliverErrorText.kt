package com.sysatra.feature.socialpublish.delivery

import android.content.res.Resources
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.domain.SocialPlatform

object SocialDeliverErrorText {

    /**
     * Example: a RuntimeException wrapping PlatformNotSupported(DOUYIN) gives nothing at the outer
     * link, then the unsupported-platform text filled with the Douyin label.
     */
    fun message(
        res: Resources,
        error: Throwable,
    ): String =
        generateSequence(error) { it.cause }
            .firstNotNullOfOrNull { mappedMessage(res, it) }
            ?: res.getString(R.string.social_deliver_error_generic)

    /**
     * Use this when no Resources are at hand; errors that need runtime text are skipped here, so a
     * chain holding only those falls back to the generic id.
     */
    fun messageRes(error: Throwable): Int =
        generateSequence(error) { it.cause }
            .firstNotNullOfOrNull { mappedRes(it) }
            ?: R.string.social_deliver_error_generic

    /**
     * Returns null to let the caller move on to the next cause.
     */
    private fun mappedMessage(
        res: Resources,
        error: Throwable,
    ): String? =
        when {
            error is SocialDeliverError.PlatformNotSupported ->
                res.getString(
                    R.string.social_deliver_error_platform_unsupported,
                    platformLabel(res, error.platform),
                )
            // The error's own detail text is shown as is, with no resource lookup.
            error is SocialDeliverError.DouyinShareFailed -> error.detail
            // Remaining SocialDeliverError cases reuse the id mapping, so their text is defined in
            // one place.
            error is SocialDeliverError -> res.getString(messageRes(error))
            error is SecurityException -> res.getString(R.string.social_deliver_error_photo_access)
            else -> {
                val msg = error.message.orEmpty()
                // Some content-provider failures arrive as ordinary exceptions that carry only
                // this message text, so the text is matched instead of the type.
                if (msg.contains("no access to content://")) {
                    res.getString(R.string.social_deliver_error_photo_access)
                } else {
                    null
                }
            }
        }

    /**
     * Id-only counterpart of mappedMessage; it keeps the same order of checks.
     */
    private fun mappedRes(error: Throwable): Int? =
        when {
            // Both need text built at runtime, so no fixed id fits; returning null lets the walk
            // continue.
            error is SocialDeliverError.PlatformNotSupported -> null
            error is SocialDeliverError.DouyinShareFailed -> null
            // The branches must cover every SocialDeliverError case for this when to compile
            // without else.
            error is SocialDeliverError -> when (error) {
                SocialDeliverError.PhotoLibraryAccessDenied -> R.string.social_deliver_error_photo_access
                SocialDeliverError.PendingAlbumUnavailable -> R.string.social_deliver_error_pending_album
                SocialDeliverError.NoDeliverableAssets -> R.string.social_deliver_error_no_assets
                SocialDeliverError.SourcePhotosMissing -> R.string.social_deliver_error_source_missing
                SocialDeliverError.SourceExportFailed -> R.string.social_deliver_error_export_failed
                SocialDeliverError.DouyinAppNotInstalled -> R.string.social_deliver_error_douyin_not_installed
                SocialDeliverError.DouyinNotConfigured -> R.string.social_deliver_error_douyin_not_configured
                SocialDeliverError.OpenSdkTimedOut -> R.string.social_deliver_error_open_sdk_timeout
                SocialDeliverError.DeliverTimedOut -> R.string.social_deliver_error_deliver_timeout
                is SocialDeliverError.PlatformNotSupported -> null
                is SocialDeliverError.DouyinShareFailed -> null
            }
            error is SecurityException -> R.string.social_deliver_error_photo_access
            else -> {
                val msg = error.message.orEmpty()
                if (msg.contains("no access to content://")) {
                    R.string.social_deliver_error_photo_access
                } else {
                    null
                }
            }
        }

    /**
     * Covers every SocialPlatform entry; a new platform must be added here too.
     */
    private fun platformLabel(
        res: Resources,
        platform: SocialPlatform,
    ): String =
        when (platform) {
            SocialPlatform.XIAOHONGSHU -> res.getString(R.string.publish_platform_xiaohongshu)
            SocialPlatform.WECHAT_MOMENTS -> res.getString(R.string.publish_platform_wechat_moments)
            SocialPlatform.DOUYIN -> res.getString(R.string.publish_platform_douyin)
            SocialPlatform.DIANPING -> res.getString(R.string.publish_platform_dianping)
            SocialPlatform.INSTAGRAM -> res.getString(R.string.publish_platform_instagram)
        }
}
