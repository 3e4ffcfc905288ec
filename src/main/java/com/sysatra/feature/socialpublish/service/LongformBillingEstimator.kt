/*
 * Estimates credits for a long-form job from the photo count's bundle total alone. Only
 * totalCredits is filled, and the breakdown fields keep their zero defaults.
 */
package com.sysatra.feature.socialpublish.service

import com.sysatra.feature.socialpublish.domain.LongformJobBillingSpec

object LongformBillingEstimator {
    data class Estimate(
        val totalCredits: Int,
        val imageCredits: Int = 0,
        val textCredits: Int = 0,
        val includedTextQuota: Int = 0,
    )

    fun estimate(photoCount: Int, targetTextLength: Int): Estimate {
        val total = LongformJobBillingSpec.bundleCredits(photoCount)
        return Estimate(totalCredits = total)
    }
}
