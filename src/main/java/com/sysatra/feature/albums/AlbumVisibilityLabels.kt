/*
 * Holds the visibility values and maps a value to its label resource after lowercasing it; any
 * unknown value, including empty, gets the family label.
 */
package com.sysatra.feature.albums

object AlbumVisibilityLabels {
    const val PRIVATE = "private"
    const val FRIENDS = "friends"
    const val FAMILY = "family"

    fun labelRes(visibility: String): Int = when (visibility.lowercase()) {
        PRIVATE -> R.string.albums_visibility_private
        FRIENDS -> R.string.albums_visibility_friends
        else -> R.string.albums_visibility_family
    }
}
