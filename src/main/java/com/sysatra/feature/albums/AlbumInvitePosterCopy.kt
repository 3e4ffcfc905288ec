/*
 * Maps each text slot of the invite poster and its preview sheet to a string resource ID, so
 * layout code asks for a role rather than a raw resource. Every function returns a constant and
 * does no lookup or formatting; callers resolve the ID with stringResource or a Context.
 */
package com.sysatra.feature.albums

object AlbumInvitePosterCopy {
    fun brandRes(): Int = R.string.albums_brand

    fun headlineRes(): Int = R.string.albums_poster_headline

    /**
     * The code label reuses the join-by-code placeholder string rather than a poster-specific one.
     */
    fun codeLabelRes(): Int = R.string.album_join_by_code_placeholder

    fun scanLabelRes(): Int = R.string.albums_poster_scan_label

    fun scanSectionRes(): Int = R.string.albums_poster_scan_section

    fun wechatQrLabelRes(): Int = R.string.albums_poster_wechat_qr

    fun wechatQrHintRes(): Int = R.string.albums_poster_wechat_hint

    fun appQrLabelRes(): Int = R.string.albums_poster_app_qr

    fun appQrHintRes(): Int = R.string.albums_poster_app_hint

    fun manualHintRes(): Int = R.string.albums_poster_manual_hint

    fun stampRes(): Int = R.string.albums_poster_stamp

    fun posterHintRes(): Int = R.string.albums_poster_hint

    fun friendBadgeRes(): Int = R.string.albums_poster_friend_badge

    fun footerTitleRes(): Int = R.string.albums_poster_footer_title

    fun footerBrandRes(): Int = R.string.albums_poster_footer_brand

    fun footerDownloadRes(): Int = R.string.albums_poster_footer_download

    fun shareChooserRes(): Int = R.string.albums_poster_share_chooser

    fun previewTitleRes(): Int = R.string.albums_poster_preview_title

    /**
     * Share and Done reuse the generic album strings, so editing those also changes this sheet.
     */
    fun previewShareRes(): Int = R.string.albums_share

    fun previewDoneRes(): Int = R.string.albums_done

    fun previewEmptyRes(): Int = R.string.albums_poster_preview_empty
}
