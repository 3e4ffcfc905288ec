/*
 * Maps the source and printable filter chips to string resources and formats a chip caption with
 * its photo count.
 */
package com.sysatra.feature.albums

internal object AlbumPhotoSourceFilterCopy {
    fun filterAllRes() = R.string.albums_filter_all

    fun filterMineRes() = R.string.albums_filter_mine

    fun filterOthersRes() = R.string.albums_filter_others

    fun filterPrintableRes() = R.string.albums_filter_printable

    /**
     * E.g. label "Mine" with count 3 gives "Mine (3)".
     */
    fun chipLabel(
        label: String,
        count: Int,
    ): String = "$label ($count)"
}
