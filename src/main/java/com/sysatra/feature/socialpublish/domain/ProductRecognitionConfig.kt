package com.sysatra.feature.socialpublish.domain

/**
 * Default knobs for product recognition: how many top matches to keep and
 * the minimum score a match needs.
 */
object ProductRecognitionConfig {
    /**
     * Top-K is a cap, so fewer hits yield fewer matches.
     */
    const val DEFAULT_TOP_K: Int = 3
    const val DEFAULT_MINIMUM_SCORE: Float = 0.28f
}
