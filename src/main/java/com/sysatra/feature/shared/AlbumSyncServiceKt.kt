/*
 * Decides whether an album snapshot uses the shared-content pipeline: its visibility is shared
 * with others, it has a sharing audience, or grant-based access applies. An album counts as a
 * contributor album only when it also was not created by the current user.
 */
@file:JvmName("AlbumSyncServiceKt")

package com.sysatra.feature.shared

import com.sysatra.core.datastore.AlbumDetailSnapshot
import com.sysatra.core.model.AlbumGrantAccess
import com.sysatra.core.model.AlbumPoliciesDefaults

fun visibilityIsSharedWithOthers(visibility: String): Boolean =
    AlbumPoliciesDefaults.Visibility.isSharedWithOthers(visibility)

fun albumSnapshotUsesSharedContentPipeline(snapshot: AlbumDetailSnapshot): Boolean =
    visibilityIsSharedWithOthers(snapshot.visibility) ||
        snapshot.hasSharingAudience ||
        AlbumGrantAccess.hasGrantBasedSharedAccess(snapshot.createdByCurrentUser, snapshot.myRole)

fun resolvesAsContributorAlbum(snapshot: AlbumDetailSnapshot?): Boolean =
    snapshot != null && !snapshot.createdByCurrentUser && albumSnapshotUsesSharedContentPipeline(snapshot)
