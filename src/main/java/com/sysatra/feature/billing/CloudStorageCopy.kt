/*
 * Gathers the string resources and formatted texts of the cloud storage management screen in one
 * object, so callers do not name resource ids themselves. The plain getters return ids from this
 * module's R, except retry and cancel, which come from the common module. The formatting functions
 * take a Resources instance and fill the string's placeholders with their arguments in the order
 * given.
 */
package com.sysatra.feature.billing

import android.content.res.Resources

object CloudStorageCopy {
    fun titleRes(): Int = R.string.cloudstorage_manage_title
    fun sectionShareRes(): Int = R.string.cloudstorage_manage_section_share
    fun personalShareRes(): Int = R.string.cloudstorage_manage_personal_share
    fun familySponsorRes(): Int = R.string.cloudstorage_manage_family_sponsor
    fun shareFooterRes(): Int = R.string.cloudstorage_manage_share_footer
    fun sectionOriginalRes(): Int = R.string.cloudstorage_manage_section_original
    fun originalHostingRes(): Int = R.string.cloudstorage_manage_original_hosting
    fun originalCleanupRes(): Int = R.string.cloudstorage_manage_original_cleanup
    fun originalFooterRes(): Int = R.string.cloudstorage_manage_original_footer
    fun sectionReleaseRes(): Int = R.string.cloudstorage_manage_section_release
    fun releaseActionRes(): Int = R.string.cloudstorage_manage_release
    fun releaseFooterRes(): Int = R.string.cloudstorage_manage_release_footer
    fun releaseConfirmTitleRes(): Int = R.string.cloudstorage_manage_release_confirm_title
    /**
     * Returns the same resource as releaseActionRes, so the confirm button and the release action
     * share one label; giving them different text needs a separate string.
     */
    fun releaseConfirmActionRes(): Int = R.string.cloudstorage_manage_release
    fun upgradeCtaRes(): Int = R.string.cloudstorage_manage_upgrade
    fun retryRes(): Int = com.sysatra.feature.common.R.string.common_retry
    fun cancelRes(): Int = com.sysatra.feature.common.R.string.common_cancel
    fun releaseFailedRes(): Int = R.string.cloudstorage_manage_release_failed
    /**
     * The load-failure text and the back-button description reuse strings named for membership
     * rather than for cloud storage.
     */
    fun loadFailedRes(): Int = R.string.membership_load_failed
    fun cdBackRes(): Int = R.string.membership_cd_back

    fun summary(res: Resources, used: String, total: String): String =
        res.getString(R.string.cloudstorage_manage_summary, used, total)

    fun familyProvider(res: Resources, name: String): String =
        res.getString(R.string.cloudstorage_manage_family_provider, name)

    /**
     * Count and size go to getString in that order, which must match the placeholder positions in
     * the format string.
     */
    fun originalDetail(res: Resources, count: Int, size: String): String =
        res.getString(R.string.cloudstorage_manage_original_detail, count, size)

    fun albumDetail(res: Resources, count: Int, size: String): String =
        res.getString(R.string.cloudstorage_manage_album_detail, count, size)

    fun releaseConfirmMessage(res: Resources, title: String): String =
        res.getString(R.string.cloudstorage_manage_release_confirm_message, title)

    fun releaseDone(res: Resources, count: Int, freed: String): String =
        res.getString(R.string.cloudstorage_manage_release_done, count, freed)
}
