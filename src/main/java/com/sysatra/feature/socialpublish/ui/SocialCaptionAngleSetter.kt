/*
 * Remembers a callback passing a chosen caption angle to the view model's setCaptionAngle, rebuilt
 * only for a new view model.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sysatra.feature.socialpublish.domain.SocialCaptionAngle

@Composable
internal fun rememberSocialCaptionAngleSetter(
    viewModel: SocialDraftViewModel,
): (SocialCaptionAngle) -> Unit = remember(viewModel) {
    viewModel::setCaptionAngle
}
