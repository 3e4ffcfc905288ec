/*
 * Holds the two kind strings that build writes into the payload.
 */
package com.sysatra.feature.socialpublish.domain

/** 微调载荷 `kind` 字段的取值。 */
object SocialCaptionRefinePayloadSpec {
    const val BATCH_DIRECTION_KIND = "batch_direction"
    const val SINGLE_ANCHOR_KIND = "single_anchor"
}
