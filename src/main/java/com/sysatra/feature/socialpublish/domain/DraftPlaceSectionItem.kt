/*
 * One entry in a draft's place section, not primary by default.
 */
package com.sysatra.feature.socialpublish.domain

data class DraftPlaceSectionItem(
    val id: String,
    val name: String,
    val isPrimary: Boolean = false,
)
