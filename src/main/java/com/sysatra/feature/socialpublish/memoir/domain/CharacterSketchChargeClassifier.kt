/*
 * Turns a sketch-generation error into a charge failure: rate limiting means the free quota is
 * spent, and HTTP 402 means too few credits. Any other error, including other HTTP statuses, gives
 * null.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.socialpublish.service.SocialCaptionError

object CharacterSketchChargeClassifier {
    fun classify(error: Throwable): CharacterSketchChargeFailure? =
        when {
            error is SocialCaptionError.RateLimited ->
                CharacterSketchChargeFailure.FreeQuotaExhausted
            error is SocialCaptionError.Http && error.statusCode == 402 ->
                CharacterSketchChargeFailure.InsufficientCredits
            else -> null
        }
}
