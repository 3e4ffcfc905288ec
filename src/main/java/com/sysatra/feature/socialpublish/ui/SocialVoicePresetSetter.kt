/*
 * Remembers a callback that passes a chosen voice preset to the view model's setVoicePreset,
 * reused until the view model changes.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sysatra.feature.socialpublish.domain.SocialVoicePreset

@Composable
internal fun rememberSocialVoicePresetSetter(
    viewModel: SocialDraftViewModel,
): (SocialVoicePreset) -> Unit = remember(viewModel) {
    viewModel::setVoicePreset
}
