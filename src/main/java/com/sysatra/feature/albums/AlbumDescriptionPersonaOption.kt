/*
 * Holds one persona choice: an id, a label, an emoji and its prompt text.
 */
package com.sysatra.feature.albums

data class AlbumDescriptionPersonaOption(
    val id: String,
    val label: String,
    val emoji: String,
    val prompt: String,
)
