/*
 * Maps the album presentation arranging state to its string resource id.
 */
package com.sysatra.feature.albums

object AlbumPresentationSyncCopy {
    fun presentationArrangingSubtitleRes(): Int = R.string.albums_presentation_arranging
}
