/*
 * Serializable body ID and text with refine directions (empty by default) and an anchor source
 * defaulting to BODY.
 */
package com.sysatra.feature.socialpublish.domain

import kotlinx.serialization.Serializable

@Serializable
data class SocialCaptionAnchoredRefine(
    val bodyID: String,
    val bodyText: String,
    val directions: List<SocialCaptionRefineDirection> = emptyList(),
    val source: SocialCaptionAnchorSource = SocialCaptionAnchorSource.BODY,
)
