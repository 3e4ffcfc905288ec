/*
 * Runs the drain's family or regular album upload for one album, chosen by familyPath, and returns
 * nothing.
 */
package com.sysatra.feature.shared

internal suspend fun ensureCanRunNetworkUploadBlock(
    familyPath: Boolean,
    drain: AlbumShareImageDrain,
    albumId: String,
    familyId: String,
) {
    if (familyPath) {
        drain.drainFamilyShareImagesForAlbum(albumId, familyId)
    } else {
        drain.drainShareImagesForAlbum(albumId, familyId)
    }
}
