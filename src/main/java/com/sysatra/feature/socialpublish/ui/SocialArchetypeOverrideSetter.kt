/*
 * Remembers one callback that passes a chosen caption archetype to the view model's
 * setArchetypeOverride, reused until the view model changes.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sysatra.feature.socialpublish.domain.SocialCaptionArchetype

@Composable
internal fun rememberSocialArchetypeOverrideSetter(
    viewModel: SocialDraftViewModel,
): (SocialCaptionArchetype) -> Unit = remember(viewModel) {
    viewModel::setArchetypeOverride
}
