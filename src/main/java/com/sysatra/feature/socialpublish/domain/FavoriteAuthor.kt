/*
 * Immutable value grouping an author's id, name and style hint.
 */
package com.sysatra.feature.socialpublish.domain

data class FavoriteAuthor(
    val id: String,
    val name: String,
    val styleHint: String,
)
