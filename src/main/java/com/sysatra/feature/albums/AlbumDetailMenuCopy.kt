/*
 * Maps each album detail menu entry, info page field and toast to its string resource ID, so
 * callers pick text without naming R directly. Every function returns one fixed resource, with two
 * exceptions: the inbox title, which is chosen by count, and the add-to-home label, which is
 * delegated.
 */
package com.sysatra.feature.albums

/**
 * 相册详情顶栏菜单与底部动作：可见标题与子页主按钮文案（R）。
 */
object AlbumDetailMenuCopy {
    fun albumSettingsRes(): Int = R.string.albums_album_settings

    fun albumInfoRes(): Int = R.string.album_info_title

    fun shareActionRes(): Int = R.string.album_share_action

    /**
     * Delegates to RollingAlbumCopy, so this label stays the same as the one that object returns.
     */
    fun addToHomeRes(): Int = RollingAlbumCopy.addToHomeRes()

    /**
     * The on and off variants let the caller choose the smart picks menu title from the rule's
     * current state.
     */
    fun smartPicksInlineOnRes(): Int = R.string.album_ai_rule_menu_title_on

    fun smartPicksInlineOffRes(): Int = R.string.album_ai_rule_menu_title_off

    fun infoSectionAboutRes(): Int = R.string.album_info_section_about

    fun infoFieldTitleRes(): Int = R.string.album_info_field_title

    fun infoFieldVisibilityRes(): Int = R.string.album_info_field_visibility

    fun infoFieldRoleRes(): Int = R.string.albums_info_field_role

    fun infoRoleContributorRes(): Int = R.string.album_info_role_contributor

    fun infoRoleViewerRes(): Int = R.string.album_info_role_viewer

    fun infoPoliciesHintRes(): Int = R.string.albums_info_policies_hint

    fun infoDoneRes(): Int = R.string.albums_done

    fun comingSoonToastRes(): Int = R.string.albums_coming_soon

    fun menuSectionBrowseRes(): Int = R.string.album_detail_menu_section_browse_photosOnly

    fun menuSectionOriginalRes(): Int = R.string.album_detail_menu_section_original

    fun menuSectionAlbumRes(): Int = R.string.album_detail_menu_section_album

    fun menuSelectPhotosRes(): Int = R.string.albums_menu_select_photos

    fun menuEditDescriptionRes(): Int = R.string.albums_menu_edit_description

    fun menuMosaicRes(): Int = R.string.albums_mosaic

    fun coverStatusManualRes(): Int = R.string.album_cover_status_manual

    fun coverStatusAutoRes(): Int = R.string.album_cover_status_auto

    fun coverRestoreAutoRes(): Int = R.string.album_cover_restore_auto

    /**
     * A positive pending count selects the counted title, so 3 gives albums_original_inbox_count.
     * Zero or a negative value gives the plain albums_original_inbox. The number itself is not
     * inserted here.
     */
    fun originalInboxMenuTitleRes(pendingCount: Int): Int =
        if (pendingCount > 0) {
            R.string.albums_original_inbox_count
        } else {
            R.string.albums_original_inbox
        }

    fun sortChangedToastRes(): Int = R.string.albums_sort_changed
}
