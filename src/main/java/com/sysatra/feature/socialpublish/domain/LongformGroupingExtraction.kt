/*
 * Holds the response's credit and attempt counts with a grouping, minus photo contexts and
 * defaults.
 */
package com.sysatra.feature.socialpublish.domain

data class LongformGroupingExtraction(
    val grouping: ArticlePhotoGrouping,
    val creditCost: Int,
    val remainingCredits: Int,
    val paidPhotoCap: Int,
    val groupingAttempts: Int,
    val maxAttemptsPerTier: Int,
)
