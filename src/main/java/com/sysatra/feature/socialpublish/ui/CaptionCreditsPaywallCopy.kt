/*
 * Maps each caption-credits paywall text to its string resource ID. The alert, the membership
 * placeholder page and the insufficient-credits hint all read their text through these getters
 * rather than through literals.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.R

/** CaptionCreditsPaywallCopy — string resources for the caption credits paywall. */
internal object CaptionCreditsPaywallCopy {
    fun insufficientHintRes(): Int = R.string.social_caption_paywall_insufficient_hint
    fun alertTitleRes(): Int = R.string.social_caption_paywall_alert_title
    fun alertBodyRes(): Int = R.string.social_caption_paywall_alert_body
    fun alertCtaRes(): Int = R.string.social_caption_paywall_alert_cta
    fun cancelRes(): Int = R.string.social_caption_paywall_cancel
    fun membershipTitleRes(): Int = R.string.social_caption_paywall_membership_title
    fun membershipDoneRes(): Int = R.string.social_caption_paywall_membership_done
    fun membershipPlaceholderRes(): Int = R.string.social_caption_paywall_membership_placeholder
}
