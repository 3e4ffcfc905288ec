/*
 * Remembers a callback that passes a caption detail level to the view model's
 * setDetailLevelOverride, renewed only when the view model changes.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sysatra.feature.socialpublish.domain.SocialCaptionDetailLevel

@Composable
internal fun rememberSocialDetailLevelOverrideSetter(
    viewModel: SocialDraftViewModel,
): (SocialCaptionDetailLevel) -> Unit = remember(viewModel) {
    viewModel::setDetailLevelOverride
}
