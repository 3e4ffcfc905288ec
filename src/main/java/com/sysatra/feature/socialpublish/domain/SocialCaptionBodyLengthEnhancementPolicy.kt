/*
 * Reconciles the target body length with the caption enhancement flag and returns both in an
 * Outcome, along with a marker showing that enhancement was switched on only because a long body
 * needed it. applyBodyLengthChange reads that marker, so enhancement forced on by a long body is
 * switched off again when a shorter length is picked. applyEnhancementToggle handles the user's
 * switch and always clears the marker.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * Cross-binding rules: Advanced Caption Mode is enabled whenever the chosen target body length
 * requires it, even if the user never toggled the switch.
 */
object SocialCaptionBodyLengthEnhancementPolicy {

    data class Outcome(
        val targetBodyLength: SocialCaptionTargetBodyLength,
        val captionEnhancement: Boolean,
        val enhancementForcedByLongBody: Boolean,
    )

    fun applyBodyLengthChange(
        newLength: SocialCaptionTargetBodyLength,
        currentEnhancement: Boolean,
        enhancementForcedByLongBody: Boolean,
    ): Outcome = if (newLength.requiresCaptionEnhancement) {
        Outcome(
            targetBodyLength = newLength,
            captionEnhancement = true,
            enhancementForcedByLongBody = if (!currentEnhancement) true else enhancementForcedByLongBody,
        )
    } else {
        if (enhancementForcedByLongBody) {
            Outcome(newLength, captionEnhancement = false, enhancementForcedByLongBody = false)
        } else {
            Outcome(newLength, currentEnhancement, enhancementForcedByLongBody = false)
        }
    }

    fun applyEnhancementToggle(
        enabled: Boolean,
        currentLength: SocialCaptionTargetBodyLength,
        platform: SocialPlatform,
        preferredShort: SocialCaptionTargetBodyLength,
    ): Outcome {
        val length = if (!enabled && currentLength.requiresCaptionEnhancement) {
            // Switching off while the length still requires enhancement drops the length to the
            // platform's short-form fallback, so the result never pairs a disabled switch with
            // such a length.
            SocialCaptionTargetBodyLength.shortFormFallback(platform, preferredShort)
        } else {
            currentLength
        }
        return Outcome(length, enhancementForcedByLongBody = false, captionEnhancement = enabled)
    }
}
