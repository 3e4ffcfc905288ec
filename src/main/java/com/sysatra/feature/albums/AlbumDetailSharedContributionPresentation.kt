/*
 * Holds one contribution batch for display, with its contributor, photo count, preview tiles and
 * fingerprint ids.
 */
package com.sysatra.feature.albums

/** Contribution batch with its preview tiles. */
data class AlbumDetailSharedContributionPresentation(
    val batchId: String,
    val contributorUserId: String?,
    val photoCount: Int,
    val previews: List<AlbumDetailContributionPreview>,
    val fingerprintIds: Set<String> = emptySet(),
) {
    /**
     * Rebuilt on every access, in preview order.
     */
    val previewUris: List<String>
        get() = previews.map { it.uri }
}
