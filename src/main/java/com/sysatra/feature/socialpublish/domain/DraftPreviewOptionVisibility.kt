/*
 * Decides which editor sections a draft preview shows for each channel. Most answers depend only
 * on whether the channel is longform. The title field is the exception: it shows only for
 * XIAOHONGSHU and DOUYIN.
 */
package com.sysatra.feature.socialpublish.domain

/** Pure visibility map of draft preview options per channel. */
object DraftPreviewOptionVisibility {

    /**
     * Every channel is listed with no else branch, so a new channel must be classified here.
     */
    fun showsTitleField(channel: DraftPreviewChannel): Boolean = when (channel) {
        DraftPreviewChannel.XIAOHONGSHU, DraftPreviewChannel.DOUYIN -> true
        DraftPreviewChannel.WECHAT_MOMENTS,
        DraftPreviewChannel.DIANPING,
        DraftPreviewChannel.INSTAGRAM,
        DraftPreviewChannel.LONGFORM,
        -> false
    }

    /**
     * Article style and the longform preview surface always appear together, and exactly when the
     * short-post caption editor does not.
     */
    fun showsArticleStyle(channel: DraftPreviewChannel): Boolean = channel.isLongform

    fun showsShortPostCaptionEditor(channel: DraftPreviewChannel): Boolean = !channel.isLongform

    fun showsLongformPreviewSurface(channel: DraftPreviewChannel): Boolean = channel.isLongform

    /**
     * The photo grid, place section and weather toggle show for every channel, and the VL badge
     * never shows; the channel is ignored.
     */
    fun showsPhotoGrid(@Suppress("UNUSED_PARAMETER") channel: DraftPreviewChannel): Boolean = true

    fun showsPlaceSection(@Suppress("UNUSED_PARAMETER") channel: DraftPreviewChannel): Boolean = true

    fun showsVLBadge(@Suppress("UNUSED_PARAMETER") channel: DraftPreviewChannel): Boolean = false

    fun showsWeatherToggle(@Suppress("UNUSED_PARAMETER") channel: DraftPreviewChannel): Boolean = true
}
