/*
 * Seven positive Double constants; as const val they are inlined into callers, which need
 * recompiling after any change.
 */
package com.sysatra.feature.socialpublish.service

/**
 * Selection scoring weights and penalties.
 */
object SelectionWeights {
    const val AESTHETIC = 1.0
    const val SUBJECT_PRESENCE = 0.12
    const val STYLE_AFFINITY_BONUS = 0.10
    const val FRESHNESS = 0.08
    const val PUBLISHED_PENALTY = 0.25
    const val REJECTION_PENALTY = 0.15
    const val FRESHNESS_HALF_LIFE_DAYS = 14.0
}
