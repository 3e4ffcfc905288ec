/*
 * Remembers a callback that passes a target caption body length to the view model's
 * setTargetBodyLength, reused across recompositions until the view model changes.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.sysatra.feature.socialpublish.domain.SocialCaptionTargetBodyLength

@Composable
internal fun rememberSocialTargetBodyLengthSetter(
    viewModel: SocialDraftViewModel,
): (SocialCaptionTargetBodyLength) -> Unit = remember(viewModel) {
    viewModel::setTargetBodyLength
}
