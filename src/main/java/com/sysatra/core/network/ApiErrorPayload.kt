/*
 * Holds a payload decoded with kotlinx.serialization: an error string, a message, a tier, and
 * pairs of current counts and maximums for shared albums, private, public and followed wishlists,
 * and places.
 */
package com.sysatra.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a payload that omits any key still decodes. Callers must
 * null-check a count and its maximum before comparing them.
 */
@Serializable
data class ApiErrorPayload(
    val error: String? = null,
    val message: String? = null,
    @SerialName("owned_shared_albums_count") val ownedSharedAlbumsCount: Int? = null,
    @SerialName("max_owned_shared_albums") val maxOwnedSharedAlbums: Int? = null,
    @SerialName("owned_private_wishlists_count") val ownedPrivateWishlistsCount: Int? = null,
    @SerialName("max_private_wishlists") val maxPrivateWishlists: Int? = null,
    @SerialName("owned_public_wishlists_count") val ownedPublicWishlistsCount: Int? = null,
    @SerialName("max_public_wishlists") val maxPublicWishlists: Int? = null,
    @SerialName("followed_wishlists_count") val followedWishlistsCount: Int? = null,
    @SerialName("max_followed_wishlists") val maxFollowedWishlists: Int? = null,
    @SerialName("place_count") val placeCount: Int? = null,
    @SerialName("max_places") val maxPlaces: Int? = null,
    val tier: String? = null,
)
