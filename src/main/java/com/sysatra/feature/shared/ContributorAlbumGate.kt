package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumContributeTargetStore
import com.sysatra.core.datastore.AlbumDetailSnapshot

/** A known contributor target is dispositive; metadata is only an unknown fallback. */
internal suspend fun isContributorAlbum(
    albumId: String,
    snapshot: AlbumDetailSnapshot?,
    contributeTargetStore: AlbumContributeTargetStore,
): Boolean {
    // An album the current user created is never a contributor album, so any stale contributor
    // mark is dropped.
    if (snapshot?.createdByCurrentUser == true) {
        contributeTargetStore.unmark(albumId)
        return false
    }
    if (contributeTargetStore.contains(albumId)) return true
    return resolvesAsContributorAlbum(snapshot)
}
