/*
 * Answers album-detail loading decisions as functions of their arguments only, keeping no state.
 * Family and access checks are handed to AlbumDetailAccessPolicy. The other answers come from the
 * needsServerSync flag, the stale flag, an HTTP code or the album ids.
 */
package com.sysatra.feature.albums

import com.sysatra.core.model.AlbumDetailAccessPolicy

/**
 * 相簿详情加载策略（纯函数，可单测）。
 */
object AlbumDetailLoadPolicy {

    /**
     * Blank ids count as absent. When both ids are present and differ, the current family wins, so
     * nav f1 and current f2 give f2. Otherwise whichever id is present is returned, or null.
     */
    fun resolveFamilyScope(navFamilyId: String?, currentFamilyId: String?): String? {
        val nav = navFamilyId?.takeIf { it.isNotBlank() }
        val current = currentFamilyId?.takeIf { it.isNotBlank() }
        if (nav != null && current != null && nav != current) return current
        return nav ?: current
    }

    fun isForeignFamilyAlbum(albumFamilyId: String?, currentFamilyId: String?): Boolean =
        AlbumDetailAccessPolicy.isForeignFamilyAlbum(albumFamilyId, currentFamilyId)

    fun loadsDetailViaAlbumAccess(
        visibility: String,
        albumFamilyId: String?,
        currentFamilyId: String?,
        isOwnedByMe: Boolean = true,
        canContribute: Boolean = false,
        myRole: String? = null,
    ): Boolean = AlbumDetailAccessPolicy.loadsDetailViaAlbumAccess(
        visibility = visibility,
        albumFamilyId = albumFamilyId,
        currentFamilyId = currentFamilyId,
        isOwnedByMe = isOwnedByMe,
        canContribute = canContribute,
        myRole = myRole,
    )

    fun needsServerSync(visibility: String, viaAlbumAccess: Boolean): Boolean =
        AlbumDetailAccessPolicy.needsServerSync(visibility, viaAlbumAccess)

    fun shouldReloadOnPhotosChanged(
        eventAlbumId: String,
        detailAlbumId: String,
        suppressReload: Boolean,
    ): Boolean {
        // A suppressed reload wins even when the album ids match.
        if (suppressReload) return false
        return eventAlbumId == detailAlbumId
    }

    /**
     * Only HTTP 404 counts as an idempotent removal.
     */
    fun isIdempotentServerPhotoRemove(httpCode: Int): Boolean = httpCode == 404

    fun shouldApplyOfflineSnapshot(isStale: Boolean): Boolean = !isStale

    fun shouldApplyOptimisticGridAfterPhotosChanged(needsServerSync: Boolean): Boolean =
        !needsServerSync

    /**
     * Always true, whatever needsServerSync is.
     */
    fun shouldCallServerPhotoRemove(needsServerSync: Boolean): Boolean = true

    /**
     * The result depends only on needsServerSync and isOnline; localPhotosEmpty does not affect
     * it.
     */
    fun shouldHydratePrivateMembershipFromServer(
        needsServerSync: Boolean,
        localPhotosEmpty: Boolean,
        isOnline: Boolean,
    ): Boolean = !needsServerSync && isOnline

    fun shouldMapNotFoundToSharingError(needsServerSync: Boolean): Boolean =
        needsServerSync

    /**
     * When needsServerSync is false, reload skips the network and the optimistic grid is applied.
     * When it is true, pull-to-refresh is shown and not-found is mapped to a sharing error.
     */
    fun shouldSkipReloadNetwork(needsServerSync: Boolean): Boolean =
        !needsServerSync

    fun showsPullToRefresh(needsServerSync: Boolean): Boolean = needsServerSync
}
