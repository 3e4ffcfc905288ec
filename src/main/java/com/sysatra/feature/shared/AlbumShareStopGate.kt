package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumDetailSnapshot
import com.sysatra.core.model.AlbumPoliciesDefaults

/** Checks whether albums are still shared with others, so share work may continue. */
object AlbumShareStopGate {
    /**
     * A null visibility is passed to the policy check as an empty string.
     */
    fun albumStillShareable(visibility: String?): Boolean =
        AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility.orEmpty())

    /**
     * Prefers live [membershipVisibility]; falls back to snapshot pipeline when membership is blank,
     * and to [contributorFallback] when there is no snapshot either.
     */
    fun stillShareableForDrain(
        membershipVisibility: String?,
        snapshot: AlbumDetailSnapshot?,
        contributorFallback: Boolean = false,
    ): Boolean {
        // A blank or whitespace-only membership value counts as absent, so the snapshot decides
        // instead.
        membershipVisibility?.takeIf { it.isNotBlank() }?.let { return albumStillShareable(it) }
        return snapshot?.let { albumSnapshotUsesSharedContentPipeline(it) } ?: contributorFallback
    }

    /**
     * True if any album mapped to this local id is shareable. An unknown local id gives false. An
     * album missing from the visibility map is checked as null.
     */
    fun familyMemberStillShareable(
        localId: String,
        albumIdsByLocalId: Map<String, List<String>>,
        visibilityByAlbumId: Map<String, String?>,
    ): Boolean =
        (albumIdsByLocalId[localId] ?: emptyList())
            .any { albumId -> albumStillShareable(visibilityByAlbumId[albumId]) }
}
