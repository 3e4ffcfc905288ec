/*
 * Supplies fixed string resource ids for the album upload and sync banners, so callers pick banner
 * text without naming resources themselves.
 */
package com.sysatra.feature.albums

object AlbumUploadBannerCopy {
    fun wifiWaitingTitleRes(): Int = R.string.albums_wifi_waiting_title

    fun shareUploadingTitleRes(): Int = R.string.albums_share_uploading_title

    fun shareVisibleSubtitleRes(): Int = R.string.albums_share_visible_subtitle

    fun shareCompleteTitleRes(): Int = R.string.albums_share_complete_title

    fun syncingTitleRes(): Int = R.string.album_detail_syncing_title

    fun syncingSubtitleRes(): Int = R.string.album_detail_syncing_subtitle

    fun syncPendingTitleRes(): Int = R.string.albums_sync_pending_title

    fun syncPendingSubtitleRes(): Int = R.string.albums_sync_pending_subtitle

    /**
     * The retry label comes from the shared common module's resources, not this module's own R.
     */
    fun retryRes(): Int = com.sysatra.feature.common.R.string.common_retry
}
