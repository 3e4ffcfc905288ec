package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistPlaceWriteRequest
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.core.model.WishlistWriteRequest
import com.sysatra.core.network.SysaTraRepository
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Single write path for wishlist mutations.
 *
 * Most methods delegate to [repository] and then post one [WishlistChanges.postMine] so every
 * surface built from the `/mine` listing re-syncs. Follow and unfollow post
 * [WishlistChanges.postFollow] instead.
 *
 * Stateless, so it is safe as a `@Singleton`.
 */
@Singleton
class WishlistMutations @Inject constructor(
    private val repository: SysaTraRepository,
    private val changes: WishlistChanges,
) {
    /** Creates a wishlist and notifies `/mine` listeners. */
    suspend fun create(body: WishlistWriteRequest): WishlistSummaryDto =
        repository.createWishlist(body).also { changes.postMine() }

    /** Copies [wishlistId] into a new wishlist and notifies `/mine` listeners. */
    suspend fun copy(wishlistId: String): WishlistSummaryDto =
        repository.copyWishlist(wishlistId).also { changes.postMine() }

    suspend fun update(wishlistId: String, body: WishlistWriteRequest): WishlistSummaryDto =
        repository.updateWishlist(wishlistId, body).also { changes.postMine() }

    suspend fun setVisibility(wishlistId: String, isPublic: Boolean): WishlistSummaryDto =
        repository.setWishlistVisibility(wishlistId, isPublic).also { changes.postMine() }

    suspend fun delete(wishlistId: String, detachFollowers: Boolean = false) {
        repository.deleteWishlist(wishlistId, detachFollowers)
        // Posted only after the delete returns; if the repository throws, listeners are not told.
        changes.postMine()
    }

    suspend fun addPlace(wishlistId: String, body: WishlistPlaceWriteRequest): WishlistPlaceDto =
        repository.addWishlistPlace(wishlistId, body).also { changes.postMine() }

    suspend fun removePlace(wishlistId: String, placeId: String) {
        repository.deleteWishlistPlace(wishlistId, placeId)
        changes.postMine()
    }

    /**
     * Persists a drag-reorder. Does **not** post [WishlistChanges.postMine].
     */
    suspend fun reorderPlaces(wishlistId: String, placeIds: List<String>) {
        // No notification is posted, so `/mine` listeners keep their previous order until
        // something else refreshes them.
        repository.reorderWishlistPlaces(wishlistId, placeIds)
    }

    /**
     * Updates one place's blurb. The blurb is trimmed before it is sent, and the returned copy of
     * [place] carries the trimmed value. Does not post [WishlistChanges.postMine].
     */
    suspend fun updateBlurb(wishlistId: String, place: WishlistPlaceDto, blurb: String): WishlistPlaceDto {
        // Trimming happens before the request, so the stored and returned blurbs match; "  Great
        // view  " is saved as "Great view", and an all-whitespace blurb becomes empty.
        val saved = blurb.trim()
        repository.updateWishlistPlaceBlurb(wishlistId, place.id, saved)
        // The result is built from [place] here rather than read back from the server, so fields
        // other than blurb keep the caller's values.
        return place.copy(blurb = saved)
    }

    /**
     * Follows [wishlistId] and posts [WishlistChanges.postFollow] tagged as followed.
     *
     * Returns the server's `changed` flag.
     */
    suspend fun follow(wishlistId: String): Boolean {
        val result = repository.followWishlist(wishlistId)
        // The follow change is posted even when the server reports `changed` false, so listeners
        // always end in the followed state.
        changes.postFollow(WishlistFollowChange(wishlistId = wishlistId, isFollowing = true))
        return result.changed
    }

    /**
     * Unfollows [wishlistId] and posts [WishlistChanges.postFollow] tagged as not followed.
     *
     * Returns the server's `changed` flag, matching [follow].
     */
    suspend fun unfollow(wishlistId: String): Boolean {
        val result = repository.unfollowWishlist(wishlistId)
        // As with [follow], unfollowed is posted whatever `changed` says.
        changes.postFollow(WishlistFollowChange(wishlistId = wishlistId, isFollowing = false))
        return result.changed
    }
}
