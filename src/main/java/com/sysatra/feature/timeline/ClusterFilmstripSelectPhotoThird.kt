/*
 * When invoked, passes the captured photo's id to onSelectPhoto, the same as
 * ClusterFilmstripSelectPhoto does.
 */
package com.sysatra.feature.timeline

private class ClusterFilmstripSelectPhotoThird(
    private val onSelectPhoto: (Long) -> Unit,
    private val photo: TimelinePhoto,
) : () -> Unit {
    override fun invoke() {
        onSelectPhoto(photo.id)
    }
}
