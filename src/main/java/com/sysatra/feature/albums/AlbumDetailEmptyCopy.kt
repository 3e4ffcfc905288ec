/*
 * Gives the string resource ids for each album detail empty-state variant: default, syncing,
 * new-photos filter and person filter.
 */
package com.sysatra.feature.albums

internal object AlbumDetailEmptyCopy {
    fun titleRes(): Int = R.string.album_detail_empty_title

    fun syncingBodyRes(): Int = R.string.album_detail_empty_syncing

    fun bodyRes(): Int = R.string.album_detail_empty_body

    /**
     * The new-photos copy uses the albums_empty strings, not the album_detail ones.
     */
    fun newPhotosTitleRes(): Int = R.string.albums_empty_new_title

    fun newPhotosBodyRes(): Int = R.string.albums_empty_new_body

    fun personFilterTitleRes(): Int = R.string.album_detail_empty_person_title

    fun personFilterBodyRes(): Int = R.string.album_detail_empty_person_body
}
