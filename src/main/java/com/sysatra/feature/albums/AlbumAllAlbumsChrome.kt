/*
 * Holds search-field sizes in dp, a corner percentage and a fill alpha for the all-albums screen.
 */
package com.sysatra.feature.albums

internal object AlbumAllAlbumsChrome {
    const val SEARCH_MIN_HEIGHT_DP = 40
    const val SEARCH_CORNER_PERCENT = 50
    const val SEARCH_ICON_DP = 18
    const val CLEAR_BUTTON_DP = 32
    const val SEARCH_FILL_ALPHA = 0.35f
}
