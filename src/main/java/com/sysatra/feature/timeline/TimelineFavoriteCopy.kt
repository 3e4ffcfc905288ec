/*
 * Maps a favorite flag to string resource ids: the action names the target state, the done message
 * names the resulting state.
 */
package com.sysatra.feature.timeline

internal object TimelineFavoriteCopy {
    fun actionRes(targetIsFavorite: Boolean): Int =
        if (targetIsFavorite) R.string.timeline_favorite else R.string.timeline_unfavorite

    fun doneRes(isFavorite: Boolean): Int =
        if (isFavorite) R.string.timeline_favorite_done else R.string.timeline_unfavorite_done
}
