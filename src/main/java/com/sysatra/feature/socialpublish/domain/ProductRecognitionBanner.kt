/*
 * Sealed set of five banner outcomes, so a `when` over it can be exhaustive; only Backfilled and
 * SessionApplied carry data, the rest are singletons.
 */
package com.sysatra.feature.socialpublish.domain

/**
 * One-shot product recognition result shown in the UI banner.
 */
sealed class ProductRecognitionBanner {
    /**
     * `names` is a single String rather than a list, so the count travels in its own field.
     */
    data class Backfilled(
        val count: Int,
        val names: String,
    ) : ProductRecognitionBanner()

    data class SessionApplied(val count: Int) : ProductRecognitionBanner()

    data object NoneFound : ProductRecognitionBanner()

    data object Skipped : ProductRecognitionBanner()

    data object AlreadyBound : ProductRecognitionBanner()
}
