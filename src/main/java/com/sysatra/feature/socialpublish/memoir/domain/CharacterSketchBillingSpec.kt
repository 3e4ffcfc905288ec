/*
 * Number of credits, 1, charged for regenerating a character sketch.
 */
package com.sysatra.feature.socialpublish.memoir.domain

@Suppress("MagicNumber")
object CharacterSketchBillingSpec {
    const val regenerateCredits = 1
}
