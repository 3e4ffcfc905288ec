/*
 * Maps each text of the single-photo add-to-album dialog to a string resource id. Every getter
 * returns a fixed constant, so results never depend on state or on the order of calls.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes
import com.sysatra.feature.common.R as CommonR

object SinglePhotoAddToAlbumCopy {
    @StringRes
    fun titleRes(): Int = R.string.albums_manage_title

    @StringRes
    fun undoRes(): Int = R.string.albums_undo

    /**
     * These are headings for albums that already hold the photo and for all other albums.
     */
    @StringRes
    fun inSectionRes(): Int = R.string.albums_already_in_albums

    @StringRes
    fun otherSectionRes(): Int = R.string.albums_add_to_album_other_section

    @StringRes
    fun fullyAddedRes(): Int = R.string.albums_fully_added

    @StringRes
    fun emptyRes(): Int = R.string.albums_no_albums_yet

    /**
     * This is a separate resource from loadAlbumsFailedRes further down; callers choose which one
     * to show.
     */
    @StringRes
    fun loadFailedRes(): Int = R.string.albums_load_failed

    /**
     * Label for the create-and-add action, paired with a separate text for when that action is
     * disabled.
     */
    @StringRes
    fun newAlbumRes(): Int = R.string.albums_new_album_and_add

    @StringRes
    fun newAlbumDisabledRes(): Int = R.string.albums_new_album_disabled

    @StringRes
    fun newAlbumDialogTitleRes(): Int = R.string.albums_new_album_dialog

    @StringRes
    fun newAlbumNameLabelRes(): Int = R.string.albums_name_label

    @StringRes
    fun createRes(): Int = R.string.albums_create

    /**
     * The only entry taken from the common module's resources rather than this feature's own R.
     */
    @StringRes
    fun cancelRes(): Int = CommonR.string.common_cancel

    @StringRes
    fun indexRequiredRes(): Int = R.string.albums_index_required

    @StringRes
    fun createRequiresSyncRes(): Int = R.string.albums_create_requires_sync

    /**
     * Failure messages are split by operation: adding, creating, loading albums and, at the end,
     * removing.
     */
    @StringRes
    fun addFailedRes(): Int = R.string.albums_add_to_album_failed

    @StringRes
    fun createFailedRes(): Int = R.string.albums_create_album_failed

    @StringRes
    fun loadAlbumsFailedRes(): Int = R.string.albums_load_albums_failed

    /** 撤销按钮的无障碍描述（TalkBack / 朗读）。 */
    @StringRes
    fun undoA11yRes(): Int = R.string.albums_undo_add_a11y

    /**
     * Texts for removing the photo from an album: the action label, the confirmation button and
     * body, and the disabled notice.
     */
    @StringRes
    fun removeActionRes(): Int = R.string.albums_add_to_album_remove_action

    @StringRes
    fun removeConfirmActionRes(): Int = R.string.albums_add_to_album_remove_confirm_action

    @StringRes
    fun removeConfirmBodyRes(): Int = R.string.albums_add_to_album_remove_confirm_body

    @StringRes
    fun removeDisabledRes(): Int = R.string.albums_add_to_album_remove_disabled

    @StringRes
    fun removeFailedRes(): Int = R.string.albums_remove_failed
}
