package com.sysatra.feature.wishlist.domain

/** Shared edit-sheet validation and cover-list helpers. Pure: no Compose. */

/**
 * Validate a draft for create. Returns `null` when valid, or the FIRST blocking reason. Rune-based
 * (codepoint) counting on both the trimmed name AND description, capped at 50 and 500 runes.
 */
fun validateWishlistDraft(
    name: String,
    description: String,
    categoryWire: String,
): WishlistDraftError? {
    // Trimming first makes a whitespace-only name count as empty and keeps edge spaces out of the
    // 50-rune cap.
    val finalName = name.trim()
    val finalDescription = description.trim()
    // Only the first failing check is reported, so a blank name hides an invalid category.
    when {
        finalName.isEmpty() -> return WishlistDraftError.NameRequired
        runeCount(finalName) > 50 -> return WishlistDraftError.NameTooLong
        runeCount(finalDescription) > 500 -> return WishlistDraftError.DescriptionTooLong
        !WishlistCategory.isValidWire(categoryWire) -> return WishlistDraftError.InvalidCategory
        else -> return null
    }
}

/**
 * Validate a place submission. Returns `null` when valid, or the FIRST blocking reason. The trimmed
 * display name is capped at 200 runes and the trimmed blurb at 60; lat/lng must be both set or both
 * absent, and a city QID is required for, and only allowed with, the "city" scope.
 */
fun validateWishlistPlace(place: WishlistPlaceSubmission): WishlistPlaceError? {
    val finalName = place.displayName.trim()
    val finalBlurb = place.blurb.trim()
    if (finalName.isEmpty()) return WishlistPlaceError.NameRequired
    if (runeCount(finalName) > 200) return WishlistPlaceError.NameTooLong
    if (runeCount(finalBlurb) > 60) return WishlistPlaceError.BlurbTooLong
    // Rejects exactly one coordinate being set; both null is a valid place without a point.
    if ((place.lat != null) != (place.lng != null)) return WishlistPlaceError.PointIncomplete
    val scope = place.scope.trim()
    val cityQid = place.cityQid.trim()
    if (scope == "city" && cityQid.isEmpty()) return WishlistPlaceError.CityQidRequired
    if (cityQid.isNotEmpty() && scope != "city") return WishlistPlaceError.CityQidScope
    return null
}

/** The cover set after removing [removeId]. */
fun coverIdsAfterRemoval(ids: List<String>, removeId: String): List<String> = ids.filterNot { it == removeId }

/**
 * Counts codepoints, not UTF-16 chars: an emoji stored as a surrogate pair counts as 1, so 50 such
 * emoji pass although length is 100.
 */
private fun runeCount(s: String): Int = Character.codePointCount(s, 0, s.length)

/**
 * The cover set after moving the photo at [index] one slot earlier (swap with its predecessor). A no-op
 * at the top (index <= 0) or out of range.
 */
fun coverIdsAfterMoveUp(ids: List<String>, index: Int): List<String> {
    // Out of range returns the same list instance; otherwise a new list, e.g. [a,b,c] with index 2
    // gives [a,c,b].
    if (index <= 0 || index >= ids.size) return ids
    val swapped = ids.toMutableList()
    val moved = swapped.removeAt(index)
    swapped.add(index - 1, moved)
    return swapped
}
