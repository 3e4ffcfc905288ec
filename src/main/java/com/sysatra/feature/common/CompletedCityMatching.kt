/*
 * Pairs the counts of matched and unmatched cities as a plain value.
 */
package com.sysatra.feature.common

data class CompletedCityMatching(
    val matched: Int,
    val unmatched: Int,
)
