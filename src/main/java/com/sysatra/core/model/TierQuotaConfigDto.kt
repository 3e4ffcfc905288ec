package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Per-tier quota limits.
 *
 * Fields missing from the payload default to 0 / false, except [creditDiscountBps],
 * which defaults to 10000 basis points.
 */
@Serializable
data class TierQuotaConfigDto(
    // Sharing quotas
    @SerialName("can_create_share_album")  val canCreateShareAlbum: Boolean = false,
    @SerialName("max_owned_shared_albums") val maxOwnedSharedAlbums: Int = 0,
    @SerialName("max_album_members")       val maxAlbumMembers: Int = 0,
    @SerialName("max_family_members")      val maxFamilyMembers: Int = 0,
    @SerialName("max_custom_groups_owned") val maxCustomGroupsOwned: Int = 0,
    @SerialName("max_custom_group_members") val maxCustomGroupMembers: Int = 0,
    @SerialName("max_friends_album_invites") val maxFriendsAlbumInvites: Int = 0,
    @SerialName("max_participated_albums") val maxParticipatedAlbums: Int = 0,
    @SerialName("max_total_albums")        val maxTotalAlbums: Int = 0,

    // Wishlist quotas
    @SerialName("max_private_wishlists")     val maxPrivateWishlists: Int = 0,
    @SerialName("max_places_per_wishlist")   val maxPlacesPerWishlist: Int = 0,
    @SerialName("max_public_wishlists")      val maxPublicWishlists: Int = 0,
    @SerialName("max_followed_wishlists")    val maxFollowedWishlists: Int = 0,

    // Cloud / credits
    @SerialName("cloud_quota_gb")        val cloudQuotaGb: Int = 0,
    @SerialName("restore_2k_per_month")  val restore2KPerMonth: Int = 0,
    @SerialName("restore_4k_per_month")  val restore4KPerMonth: Int = 0,
    @SerialName("realtime_restore")      val realtimeRestore: Boolean = false,
    @SerialName("can_restore_4k")        val canRestore4K: Boolean = false,
    @SerialName("credit_discount_bps")   val creditDiscountBps: Int = 10_000,

    // Captioning
    @SerialName("caption_credits_per_month") val captionCreditsPerMonth: Int = 0,
    @SerialName("caption_daily_cap")         val captionDailyCap: Int = 0,
)
