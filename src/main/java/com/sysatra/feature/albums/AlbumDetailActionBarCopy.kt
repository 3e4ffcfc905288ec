package com.sysatra.feature.albums

/**
 * String resource for the Add photos button of the album detail action bar.
 */
internal object AlbumDetailActionBarCopy {
  /**
   * This is the same label resource that AlbumDetailActionBar shows on its button.
   */
  fun addPhotosRes(): Int = R.string.album_detail_add_photos
}
