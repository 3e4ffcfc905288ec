/*
 * Defines the closed set of delivery failures as a sealed Exception hierarchy, so they can be
 * thrown and matched exhaustively with when. Most cases are data-less singletons, and two carry a
 * platform or a detail message.
 */
package com.sysatra.feature.socialpublish.delivery

import com.sysatra.feature.socialpublish.domain.SocialPlatform

/** Delivery failures. */
sealed class SocialDeliverError : Exception() {
    data object DeliverTimedOut : SocialDeliverError()

    data object SourcePhotosMissing : SocialDeliverError()

    data object SourceExportFailed : SocialDeliverError()

    data class PlatformNotSupported(val platform: SocialPlatform) : SocialDeliverError()

    data object PendingAlbumUnavailable : SocialDeliverError()

    data object OpenSdkTimedOut : SocialDeliverError()

    data object DouyinNotConfigured : SocialDeliverError()

    data object DouyinAppNotInstalled : SocialDeliverError()

    data object NoDeliverableAssets : SocialDeliverError()

    data object PhotoLibraryAccessDenied : SocialDeliverError()

    /**
     * detail defaults to a fixed message when omitted; it is kept apart from the Exception
     * message, which stays unset.
     */
    data class DouyinShareFailed(val detail: String = "抖音分享失败，请重试") : SocialDeliverError()
}
