/*
 * Suspend wrapper forwarding one album's regular share-image upload to the drain.
 */
package com.sysatra.feature.shared

internal suspend fun drainShareImagesForAlbumBlock(
    drain: AlbumShareImageDrain,
    albumId: String,
    familyId: String,
) {
    drain.drainShareImagesForAlbumInternal(albumId, familyId)
}
