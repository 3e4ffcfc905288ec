/*
 * Maps elements of the album settings sheet to Android string resource ids. Most are fixed
 * getters, and a few choose between resources each time they are called. The print-related choices
 * read PrintSurfaceFeature.isEnabled() on every call, so the returned id follows the flag's
 * current value. The two label mappers lowercase their input and fall back to a default resource
 * for any value they don't recognise, rather than failing.
 */
package com.sysatra.feature.albums

import com.sysatra.core.common.PrintSurfaceFeature

/** 相册设置页用到的字符串资源。 */
object AlbumSettingsCopy {
    /**
     * Raw values for the notify-added picker, in display order; each has a matching branch in
     * notifyAddedLabelRes.
     */
    val notifyAddedOptions = listOf("all", "mentions", "off")

    fun sheetTitleRes() = R.string.albums_album_settings

    /**
     * Cancel comes from the shared common module's R class, while the other getters use this
     * module's R.
     */
    fun cancelRes() = com.sysatra.feature.common.R.string.common_cancel

    fun saveRes() = R.string.albums_save

    fun readOnlyBannerRes() = R.string.albums_settings_readonly

    fun titleLabelRes() = R.string.albums_name_label

    fun titleRequiredErrorRes() = R.string.albums_title_required

    fun sectionUploadRes() = R.string.albums_section_upload

    fun sectionOriginalRes() = R.string.albums_section_original

    fun originalAutoApproveRes() = R.string.albums_original_auto_approve

    fun originalAutoApproveFooterRes() = R.string.albums_original_auto_approve_footer

    fun shareVideoRes() = R.string.albums_share_video

    fun shareVideoFooterRes() = R.string.albums_share_video_footer

    fun sectionCollaborationRes() = R.string.albums_section_collaboration

    fun sectionNotifyRes() = R.string.albums_section_notify

    fun wifiOnlyRes() = R.string.albums_wifi_only

    fun livePhotoRes() = R.string.albums_live_photo

    fun liveCoverOnlyRes() = R.string.albums_live_cover_only

    fun liveFullRes() = R.string.albums_live_full

    fun showContributorNamesRes() = R.string.albums_show_contributor_names

    fun membersCanInviteRes() = R.string.albums_members_can_invite

    fun notifyAddedRes() = R.string.albums_notify_added

    /** family 可见性提示横幅。 */
    fun familyVisibilityBannerRes() = R.string.albums_family_visibility_banner

    /**
     * Not cached: the print variant is returned only while PrintSurfaceFeature is enabled at the
     * moment of the call.
     */
    fun familyOriginalModeLockedHintRes() =
        if (PrintSurfaceFeature.isEnabled()) R.string.albums_family_original_locked_print
        else R.string.albums_family_original_locked

    fun savedToastRes() = R.string.albums_settings_saved

    fun saveFailedRes() = R.string.albums_save_failed

    fun offlineErrorRes() = R.string.albums_save_offline

    fun noChangesRes() = R.string.albums_no_changes

    /** 原图模式文案；`print_only` 在未开启列印时使用隐藏版文案，未知值回落到 on_request。 */
    fun originalModeLabelRes(mode: String): Int = when (mode.lowercase()) {
        "on_request" -> R.string.albums_original_on_request
        "pre_approved" -> R.string.albums_original_pre_approved
        "print_only" -> if (PrintSurfaceFeature.isEnabled()) {
            // Matching is done after lowercasing, so "Print_Only" also lands here; any unmatched
            // value shares the on_request label.
            R.string.albums_original_print_only
        } else {
            // With the flag off, print_only still gets its own hidden-variant label instead of
            // falling back to on_request.
            R.string.albums_original_print_only_hidden
        }
        else -> R.string.albums_original_on_request
    }

    /** all / mentions / off 对应的文案，未知值回落到 all。 */
    fun notifyAddedLabelRes(value: String): Int = when (value.lowercase()) {
        "all" -> R.string.albums_notify_all
        "mentions" -> R.string.albums_notify_mentions
        "off" -> R.string.albums_notify_off
        else -> R.string.albums_notify_all
    }
}
