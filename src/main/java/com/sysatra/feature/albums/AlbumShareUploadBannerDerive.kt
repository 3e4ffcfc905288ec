/*
 * Pure predicates for the share-upload banners. Both return false while the Wi-Fi banner shows,
 * and they are never both true, since one needs pending uploads and the other needs none.
 */
package com.sysatra.feature.albums

/** 分享上传横幅的显示判定（无 Compose，可单测）。 */
object AlbumShareUploadBannerDerive {
    fun showsShareUploadSyncBanner(
        progress: AlbumShareUploadProgress?,
        showsWifiBanner: Boolean,
    ): Boolean = progress != null && progress.hasPending && !showsWifiBanner

    /** 仅当本次会话曾出现待上传时才显示完成横幅。 */
    fun showsShareCompleteBanner(
        progress: AlbumShareUploadProgress?,
        showsWifiBanner: Boolean,
        sawPendingThisSession: Boolean,
    ): Boolean = !showsWifiBanner &&
        sawPendingThisSession &&
        progress != null &&
        progress.isFullyVisibleToFamily
}
