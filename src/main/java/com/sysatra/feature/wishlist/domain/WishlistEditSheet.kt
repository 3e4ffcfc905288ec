package com.sysatra.feature.wishlist.domain

// Pure helpers for the wishlist edit surface, which folds create + edit behind a single entry point.

/**
 * Whether the edit surface opens as CREATE vs EDIT: a blank initial name (decided on the TRIMMED name)
 * means create.
 */
fun wishlistEditIsCreating(initialName: String): Boolean = initialName.trim().isEmpty()

/**
 * The category token the edit surface should highlight on the chip row. Returns the token to highlight,
 * or `null` for "highlight nothing".
 *
 * Only the COMBINATION "create mode + untouched default (OTHER) + nothing chosen yet" — [current]
 * equals [initial] equals [WishlistCategory.Other.wire] while [isCreating] and [userDidPick] is false —
 * returns `null`, so the seeded "其他" isn't shown as selected. Every other state echoes [current].
 */
fun wishlistHighlightedCategory(
    current: String,
    initial: String,
    isCreating: Boolean,
    userDidPick: Boolean,
): String? = if (userDidPick || !isCreating || current != initial || initial != WishlistCategory.Other.wire) current else null

/**
 * Maps a quota error code to the axis, tier, usage and limit the quota recovery should explain. A null
 * or blank [tier] is treated as `"free"`. Returns null for an unknown code or when the matching usage
 * or limit is missing.
 */
fun wishlistQuotaRecovery(
    error: String?,
    tier: String?,
    ownedPrivate: Int? = null,
    maxPrivate: Int? = null,
    ownedPublic: Int? = null,
    maxPublic: Int? = null,
    followed: Int? = null,
    maxFollowed: Int? = null,
    placeCount: Int? = null,
    maxPlaces: Int? = null,
): WishlistQuotaRecovery? {
    // Whitespace-only tiers fall back to "free" too, not just null.
    val resolvedTier = tier?.takeIf { it.isNotBlank() } ?: "free"
    // Codes must match exactly; a null or unknown error yields null rather than a generic
    // recovery.
    return when (error) {
        "WISHLIST_PUBLIC_QUOTA_EXCEEDED" ->
            axis(WishlistQuotaAxis.Public, resolvedTier, ownedPublic, maxPublic, WishlistQuotaManage.Mine)
        "WISHLIST_PLACE_QUOTA_EXCEEDED" ->
            if (placeCount != null && maxPlaces != null) {
                // The place axis has no manage target, unlike the other three axes, which point to
                // Mine or Followed.
                WishlistQuotaRecovery(WishlistQuotaAxis.Place, resolvedTier, placeCount, maxPlaces, null)
            } else {
                // A place quota error without both counts gives no recovery, the same as the other
                // axes.
                null
            }
        "WISHLIST_QUOTA_EXCEEDED" ->
            axis(WishlistQuotaAxis.Private, resolvedTier, ownedPrivate, maxPrivate, WishlistQuotaManage.Mine)
        "WISHLIST_FOLLOW_QUOTA_EXCEEDED" ->
            axis(WishlistQuotaAxis.Follow, resolvedTier, followed, maxFollowed, WishlistQuotaManage.Followed)
        else -> null
    }
}

// A recovery for one axis, or null when the usage or limit is missing.
private fun axis(
    axis: WishlistQuotaAxis,
    tier: String,
    owned: Int?,
    limit: Int?,
    manage: WishlistQuotaManage,
): WishlistQuotaRecovery? =
    if (owned == null || limit == null) null else WishlistQuotaRecovery(axis, tier, owned, limit, manage)
