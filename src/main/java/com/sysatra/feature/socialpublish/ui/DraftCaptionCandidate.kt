/*
 * Bundles a caption variant with its target platform and the generation options recorded with it,
 * so one draft choice travels as one value.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.domain.CaptionVariant
import com.sysatra.feature.socialpublish.domain.SocialCaptionGenerationOptions
import com.sysatra.feature.socialpublish.domain.SocialPlatform

data class DraftCaptionCandidate(
    val variant: CaptionVariant,
    val platform: SocialPlatform,
    val optionsSnapshot: SocialCaptionGenerationOptions
)
