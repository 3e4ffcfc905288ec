/*
 * Gives the string resources for the hide-and-delete album flow: the menu action, the confirm
 * dialog, and the done and failure messages.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

/** 详情菜单「仅删除相册」。 */
internal object AlbumHidePhotosAndDeleteCopy {
    @StringRes
    fun actionRes(): Int = R.string.albums_hide_and_delete

    @StringRes
    fun titleRes(): Int = R.string.albums_hide_and_delete_title

    @StringRes
    fun messageRes(): Int = R.string.albums_hide_and_delete_message

    @StringRes
    fun confirmRes(): Int = R.string.albums_hide_and_delete_confirm

    /**
     * Cancel text comes from the common module.
     */
    @StringRes
    fun cancelRes(): Int = com.sysatra.feature.common.R.string.common_cancel

    @StringRes
    fun doneRes(): Int = R.string.albums_hide_and_delete_done

    /**
     * Failure uses the shared albums operation-failed string, not one specific to this flow.
     */
    @StringRes
    fun failedRes(): Int = R.string.albums_operation_failed
}
