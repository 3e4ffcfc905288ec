/*
 * Holds the entitlement payload decoded from JSON with kotlinx.serialization: the tier, counts of
 * owned items paired with their caps, cloud storage figures, restore and caption allowances,
 * subscription state and billing debt. Every property has a default, so a response that leaves out
 * a key still decodes. @SerialName ties each Kotlin property to its snake_case JSON key. The
 * nested RestoreFreeGrantSummaryDto and BillingDebtDto must also be serializable for the plugin to
 * generate this class's serializer.
 */
package com.sysatra.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EntitlementResponseDto(
    val tier: String = "free",
    @SerialName("can_create_share_album") val canCreateShareAlbum: Boolean = false,
    @SerialName("owned_shared_albums_count") val ownedSharedAlbumsCount: Int = 0,
    @SerialName("max_owned_shared_albums") val maxOwnedSharedAlbums: Int = 0,
    @SerialName("max_album_members") val maxAlbumMembers: Int = 0,
    @SerialName("max_family_members") val maxFamilyMembers: Int = 0,
    @SerialName("max_custom_groups_owned") val maxCustomGroupsOwned: Int = 0,
    @SerialName("max_custom_group_members") val maxCustomGroupMembers: Int = 0,
    @SerialName("max_friends_album_invites") val maxFriendsAlbumInvites: Int = 0,
    @SerialName("owned_private_wishlists_count") val ownedPrivateWishlistsCount: Int = 0,
    @SerialName("max_private_wishlists") val maxPrivateWishlists: Int = 0,
    @SerialName("owned_public_wishlists_count") val ownedPublicWishlistsCount: Int = 0,
    @SerialName("max_public_wishlists") val maxPublicWishlists: Int = 0,
    @SerialName("max_places_per_wishlist") val maxPlacesPerWishlist: Int = 0,
    @SerialName("followed_wishlists_count") val followedWishlistsCount: Int = 0,
    @SerialName("max_followed_wishlists") val maxFollowedWishlists: Int = 0,
    @SerialName("cloud_quota_gb") val cloudQuotaGb: Int = 0,
    @SerialName("cloud_quota_bytes") val cloudQuotaBytes: Long? = null,
    @SerialName("cloud_used_bytes") val cloudUsedBytes: Long? = null,
    @SerialName("cloud_used_share_bytes") val cloudUsedShareBytes: Long? = null,
    @SerialName("cloud_used_original_host_bytes") val cloudUsedOriginalHostBytes: Long? = null,
    @SerialName("cloud_max_original_host_bytes") val cloudMaxOriginalHostBytes: Long? = null,
    @SerialName("cloud_state") val cloudState: String? = null,
    @SerialName("cloud_is_family_sponsor") val cloudIsFamilySponsor: Boolean? = null,
    @SerialName("cloud_family_storage_provider_name") val cloudFamilyStorageProviderName: String? = null,
    @SerialName("pending_tier") val pendingTier: String? = null,
    // Restore-пакеты.
    @SerialName("restore_2k_left") val restore2KLeft: Int = 0,
    @SerialName("restore_4k_left") val restore4KLeft: Int = 0,
    @SerialName("restore_2k_pack_left") val restore2KPackLeft: Int = 0,
    @SerialName("restore_4k_pack_left") val restore4KPackLeft: Int = 0,
    // Free-restore grants. Default empty.
    @SerialName("restore_free_grants") val restoreFreeGrants: List<RestoreFreeGrantSummaryDto> = emptyList(),
    @SerialName("realtime_restore") val realtimeRestore: Boolean = false,
    // Если backend не вернул поле — дефолт 10000.
    @SerialName("credit_discount_bps") val creditDiscountBps: Int = 10_000,
    @SerialName("caption_credits_left") val captionCreditsLeft: Int = 0,
    @SerialName("caption_daily_cap") val captionDailyCap: Int = 0,
    // Поля подписки; null, если сервер их не вернул.
    @SerialName("subscription_status") val subscriptionStatus: String? = null,
    @SerialName("subscription_period_end") val subscriptionPeriodEnd: String? = null,
    @SerialName("subscription_auto_renew") val subscriptionAutoRenew: Boolean? = null,
    @SerialName("subscription_source_channel") val subscriptionSourceChannel: String? = null,
    @SerialName("subscription_billing_period") val subscriptionBillingPeriod: String? = null,
    @SerialName("billing_debt") val billingDebt: BillingDebtDto? = null,
)
