/*
 * Maps each piece of AI hub screen text to its Android string resource id, so screens ask this
 * object for the resource instead of naming it directly.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

internal object AlbumAiHubCopy {
    /**
     * The annotation lets lint check that these values are used only where a string resource id is
     * expected.
     */
    @StringRes
    fun navTitleRes(): Int = R.string.albums_ai_hub_title
    @StringRes
    fun sectionNewHistoryRes(): Int = R.string.albums_ai_hub_history
    @StringRes
    fun sectionNewHistoryFooterRes(): Int = R.string.albums_ai_hub_history_footer
    @StringRes
    fun sectionInAlbumRes(): Int = R.string.albums_ai_hub_in_album
    @StringRes
    fun sectionInAlbumFooterRes(): Int = R.string.albums_ai_hub_in_album_footer

    @StringRes
    fun emptyHistoryRes(): Int = R.string.albums_ai_hub_empty_history
    @StringRes
    fun emptyInAlbumRes(): Int = R.string.albums_ai_hub_empty_in_album
    /**
     * untitledAlbumRes, restoreRes and dismissOnceRes point at general album strings rather than
     * hub-specific ones.
     */
    @StringRes
    fun untitledAlbumRes(): Int = R.string.albums_untitled_album
    @StringRes
    fun restoreRes(): Int = R.string.albums_restore_display
    @StringRes
    fun profileSubtitleRes(): Int = R.string.albums_ai_hub_history
    /**
     * Shares its resource with sectionNewHistoryRes, so editing that string changes both texts.
     */
    @StringRes
    fun dismissOnceRes(): Int = R.string.albums_hide
    @StringRes
    fun dismissProfileRes(): Int = R.string.albums_dismiss_profile
    @StringRes
    fun notifyTitleRes(): Int = R.string.albums_notify_new_collections
    @StringRes
    fun notifySubtitleRes(): Int = R.string.albums_notify_new_collections_sub
    @StringRes
    fun notifyFooterRes(): Int = R.string.albums_notify_new_collections_footer
    @StringRes
    fun inAlbumSubtitleRes(): Int = R.string.albums_in_album_subtitle
}
