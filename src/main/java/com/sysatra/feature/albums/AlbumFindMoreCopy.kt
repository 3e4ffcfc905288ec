package com.sysatra.feature.albums

/**
 * Maps each piece of the find-more screen's text to an Android string resource id, alongside the
 * candidate grid's column count. Callers resolve the text themselves, so wording changes stay in
 * the string resources rather than here.
 */
internal object AlbumFindMoreCopy {
    /**
     * Number of columns in the candidate grid.
     */
    const val GRID_COLUMNS = 3

    fun navTitleRes(): Int = R.string.album_detail_find_more

    fun closeRes(): Int = R.string.albums_close

    fun joinButtonRes(): Int = R.string.albums_find_more_join

    fun joiningRes(): Int = R.string.albums_joining

    fun emptyTitleRes(): Int = R.string.albums_find_more_empty

    fun emptyConditionsRes(): Int = R.string.albums_find_more_conditions

    fun emptyBodyRes(): Int = R.string.albums_find_more_empty_body

    fun viewerNoPermissionRes(): Int = R.string.albums_find_more_viewer

    fun joinFailedRes(): Int = R.string.albums_find_more_join_failed

    fun indexingRequiredRes(): Int = R.string.albums_find_more_indexing

    fun noRuleToastRes(): Int = R.string.albums_no_rule_toast

    fun hintRes(): Int = R.string.albums_find_more_hint

    fun selectedRes(): Int = R.string.albums_selected_count
}
