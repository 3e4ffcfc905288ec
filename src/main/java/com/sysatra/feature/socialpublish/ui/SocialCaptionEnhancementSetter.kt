/*
 * Remembers a callback that passes a Boolean to the given view model's setCaptionEnhancement.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberSocialCaptionEnhancementSetter(
    viewModel: SocialDraftViewModel,
): (Boolean) -> Unit = remember(viewModel) {
    viewModel::setCaptionEnhancement
}
