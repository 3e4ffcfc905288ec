/*
 * Holds a caption's title and body; hashtags and flagged default to empty lists.
 */
package com.sysatra.feature.socialpublish.domain

data class ParsedLegacyCaption(
    val title: String,
    val body: String,
    val hashtags: List<String> = emptyList(),
    val flagged: List<String> = emptyList(),
)
