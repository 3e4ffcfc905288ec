/*
 * Pairs the extracted draft items with modification timestamps, looked up by a string ref.
 */
package com.sysatra.feature.socialpublish.domain

data class LongformArticleRunInput(
    val extractedItems: List<SocialDraftExtractedItem>,
    val modificationDatesByRef: Map<String, Long>,
)
