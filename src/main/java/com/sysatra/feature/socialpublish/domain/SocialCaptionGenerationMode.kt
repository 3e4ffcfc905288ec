/*
 * Serializable enum choosing between SINGLE and VARIANTS caption generation.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
enum class SocialCaptionGenerationMode {
    SINGLE,
    VARIANTS,
}
