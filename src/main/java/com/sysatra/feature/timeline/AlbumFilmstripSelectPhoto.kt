/*
 * Tap callback that reports the captured photo's id to onSelectPhoto.
 */
package com.sysatra.feature.timeline

private class AlbumFilmstripSelectPhoto(
    private val onSelectPhoto: (Long) -> Unit,
    private val photo: TimelinePhoto,
) : () -> Unit {
    override fun invoke() {
        onSelectPhoto(photo.id)
    }
}
