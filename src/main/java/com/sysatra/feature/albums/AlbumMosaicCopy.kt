/*
 * Holds the album mosaic sheet's string resources and a minimum pool size constant of 9.
 */
package com.sysatra.feature.albums

import androidx.annotation.StringRes

object AlbumMosaicCopy {
    const val MINIMUM_POOL = 9

    @StringRes fun sheetTitleRes() = R.string.albums_mosaic
    @StringRes fun doneRes() = R.string.albums_done

    @StringRes
    fun poolBelowMinimumRes() = R.string.albums_mosaic_pool_below

    @StringRes
    fun previewUnavailableRes() = R.string.albums_mosaic_preview_unavailable
}
