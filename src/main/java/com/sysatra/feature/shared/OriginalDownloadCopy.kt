/*
 * Supplies toast text for original-photo downloads and export resumes, either from string
 * resources or as fixed literals for callers without Resources.
 */
package com.sysatra.feature.shared

import android.content.res.Resources
import androidx.annotation.StringRes

object OriginalDownloadCopy {
    @StringRes
    fun downloadingToastRes(): Int = R.string.shared_original_downloading_toast

    @StringRes
    fun exportResumeToastRes(): Int = R.string.shared_original_export_resume_toast

    /**
     * readyCount fills the resource's format argument.
     */
    fun exportResumeToast(res: Resources, readyCount: Int): String =
        res.getString(exportResumeToastRes(), readyCount)

    fun exportResumeToast(readyCount: Int): String =
        "$readyCount 张原图已就绪，重新导出可保存"

    const val DOWNLOADING_TOAST: String = "正在下载原图…"
}
