/*
 * The two billing reasons a sketch charge can fail for.
 */
package com.sysatra.feature.socialpublish.memoir.domain

enum class CharacterSketchChargeFailure {
    FreeQuotaExhausted,
    InsufficientCredits,
}
