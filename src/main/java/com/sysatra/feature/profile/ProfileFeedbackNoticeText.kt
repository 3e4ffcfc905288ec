package com.sysatra.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Text for a feedback notice, shared by the compose, list and thread screens. None has no text,
 * so callers draw nothing for it.
 */
@Composable
internal fun profileFeedbackNoticeText(notice: ProfileFeedbackNotice): String? = when (notice) {
    ProfileFeedbackNotice.None -> null
    ProfileFeedbackNotice.Offline -> stringResource(R.string.profile_feedback_offline)
    ProfileFeedbackNotice.Failed -> stringResource(R.string.profile_feedback_failed)
}
