/*
 * Remembers a callback forwarding a chosen caption fun level to the view model's setFunLevel,
 * reused until the view model changes.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sysatra.feature.socialpublish.domain.SocialCaptionFunLevel

@Composable
internal fun rememberSocialFunLevelSetter(
    viewModel: SocialDraftViewModel,
): (SocialCaptionFunLevel) -> Unit = remember(viewModel) {
    viewModel::setFunLevel
}
