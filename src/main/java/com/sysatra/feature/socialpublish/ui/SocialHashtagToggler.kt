/*
 * Remembers a callback that passes a hashtag string to the view model's toggleHashtag.
 */
package com.sysatra.feature.socialpublish.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberSocialHashtagToggler(viewModel: SocialDraftViewModel): (String) -> Unit =
    remember(viewModel) { viewModel::toggleHashtag }
