/*
 * Returns the string resource for the toast shown when the first auto-enroll completes.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

/** 首次自动入库完成时的提示。 */
internal object AlbumFirstAutoEnrollCopy {
    @StringRes
    fun enrolledToastRes(): Int = R.string.albums_first_enroll_toast
}
