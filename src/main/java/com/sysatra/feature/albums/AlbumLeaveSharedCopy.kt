/*
 * Supplies string resource ids for the leave-shared-album flow: menu item, confirmation dialog,
 * offline and failure errors, success toast. Cancel is the only one taken from the common module.
 */
package com.sysatra.feature.albums

object AlbumLeaveSharedCopy {
    fun menuItemRes(): Int = R.string.albums_leave_menu

    fun dialogTitleRes(): Int = R.string.albums_leave_title

    fun confirmRes(): Int = R.string.albums_leave_confirm

    fun cancelRes(): Int = com.sysatra.feature.common.R.string.common_cancel

    fun offlineErrorRes(): Int = R.string.albums_leave_offline

    fun failedRes(): Int = R.string.albums_leave_failed

    fun dialogMessageRes(): Int = R.string.albums_leave_message

    fun successToastRes(): Int = R.string.albums_leave_success
}
