/*
 * Maps caption-generation job errors to user-facing string resource IDs; each function takes no
 * input and returns one fixed resource.
 */
package com.sysatra.feature.socialpublish.domain

import androidx.annotation.StringRes
import com.sysatra.feature.socialpublish.R

/** 文案生成任务错误 → 用户可读提示（字符串资源）。 */
object SocialCaptionGenerationUserCopy {

    @StringRes
    fun timeoutHintRes(): Int = R.string.social_caption_error_timeout

    @StringRes
    fun failedHintRes(): Int = R.string.social_caption_error_failed

    @StringRes
    fun jobConflictHintRes(): Int = R.string.social_caption_error_job_conflict
}
