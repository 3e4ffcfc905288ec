package com.sysatra.feature.wishlist.domain

/**
 * Choosing a Wishlist Place's cover photos, without importing any Android type.
 */

/**
 * The most cover photos one Place may hold.
 */
const val WISHLIST_COVER_PHOTO_MAX = 99

/** Reads a server review status, or null for anything unknown rather than failing the whole load. */
fun wishlistCoverReview(raw: String): WishlistCoverReview? = when (raw) {
    "pending" -> WishlistCoverReview.Pending
    "rejected" -> WishlistCoverReview.Rejected
    "approved" -> WishlistCoverReview.Approved
    else -> null
}

/** See [WishlistCoverBadgeTone]: only the two states that are not approved show a badge. */
fun wishlistCoverBadgeTone(status: WishlistCoverReview): WishlistCoverBadgeTone =
    when (status) {
        WishlistCoverReview.Approved -> WishlistCoverBadgeTone.Quiet
        WishlistCoverReview.Pending, WishlistCoverReview.Rejected -> WishlistCoverBadgeTone.Attention
    }

/** A Live Photo counts as an image; a video, or anything else with a duration, does not. */
fun wishlistCoverIsImage(contentKindRaw: String?, durationMs: Long, isLivePhoto: Boolean): Boolean {
    // Checked first, so a Live Photo's video part or duration never disqualifies it.
    if (isLivePhoto) return true
    if (contentKindRaw == "video") return false
    // A null or unknown kind with zero or negative duration counts as an image.
    return durationMs <= 0L
}

/**
 * The image photos behind a set of Places, in the order those Places are given.
 *
 * Each Place's photos stay together rather than being interleaved, so the cover picks from one
 * Place at a time. A photo appears once even if two Places name the same one, kept under the
 * first Place that claims it.
 */
fun wishlistPlaceCoverAssetIds(
    poiKeysInOrder: List<String>,
    links: List<Pair<String, String>>,
    imageIds: Set<String>,
): List<String> {
    val photosByPlace = linkedMapOf<String, MutableList<String>>()
    for ((poiKey, assetId) in links) {
        // Blank keys or ids are dropped; links for Places absent from poiKeysInOrder are never
        // read.
        if (poiKey.isNotBlank() && assetId.isNotBlank()) {
            photosByPlace.getOrPut(poiKey) { mutableListOf() }.add(assetId)
        }
    }
    val seen = HashSet<String>()
    val out = mutableListOf<String>()
    for (poiKey in poiKeysInOrder) {
        // Sorted by asset id, so the order does not depend on the order the links came in.
        for (assetId in photosByPlace[poiKey].orEmpty().sorted()) {
            if (assetId !in imageIds) continue
            // Example: A links {y, x}, B links {z, y} gives [x, y, z], y staying under A.
            if (seen.add(assetId)) out.add(assetId)
        }
    }
    return out
}

/**
 * Toggling one photo in or out of the selection.
 *
 * A photo added goes to the end, unless the selection is already full; one removed is dropped
 * and the others keep their relative order.
 */
fun wishlistCoverToggle(selected: List<String>, assetId: String): List<String> {
    if (assetId.isBlank()) return selected
    val position = selected.indexOf(assetId)
    // Removal is checked before the size limit, so a full selection can still shrink.
    if (position >= 0) return selected.filterIndexed { index, _ -> index != position }
    // At 99 photos an add returns the list unchanged rather than failing.
    if (selected.size >= WISHLIST_COVER_PHOTO_MAX) return selected
    return selected + assetId
}

/**
 * Whether the editor may save.
 *
 * An empty selection may be saved only when there was an existing cover or there is any
 * candidate photo.
 */
fun wishlistCoverCanSave(
    selected: List<String>,
    existingAssetIds: Collection<String>,
    placeCandidates: Collection<String>,
    libraryCandidates: Collection<String>,
): Boolean {
    if (selected.isNotEmpty()) return true
    return existingAssetIds.isNotEmpty() ||
        placeCandidates.isNotEmpty() ||
        libraryCandidates.isNotEmpty()
}

/**
 * Classify what the selection becomes relative to the cover captured at load time.
 *
 * Without new photos the result tells whether the kept photos also kept their order. With new
 * photos it tells whether any prior photo stayed, and whether the prior approved photos kept
 * their order.
 */
fun wishlistCoverSaveNotice(
    previous: List<WishlistCoverBaseline>,
    selectedAssetIds: List<String>,
): WishlistCoverSaveNotice {
    val before = previous.map(WishlistCoverBaseline::assetId).uniqueNonEmpty()
    val after = selectedAssetIds.uniqueNonEmpty()
    val previousIds = before.toSet()
    val compatible = after.filter { it in previousIds }
    val hasNew = after.any { it !in previousIds }

    // Every selected photo is new, so nothing kept from the loaded cover remains.
    if (hasNew && compatible.isEmpty()) return WishlistCoverSaveNotice.SubmittedForReview
    if (!hasNew) {
        // Example: before [a, b, c], after [c, a] gives persisting [a, c], so OrderUpdated. An
        // empty selection gives Updated.
        val persisting = before.filter { it in compatible }
        return if (compatible == persisting) {
            WishlistCoverSaveNotice.Updated
        } else {
            WishlistCoverSaveNotice.OrderUpdated
        }
    }

    val approvedPrevious = statusByAssetId(previous)
    // A null or unknown status never counts as approved.
    val orderedApproved = compatible.filter { approvedPrevious[it] == WishlistCoverReview.Approved }
    if (orderedApproved.isEmpty()) return WishlistCoverSaveNotice.AddedExistingNotReReviewed

    // Compared against every approved photo in its loaded order, not only the kept ones.
    val previousApproved = before.filter { approvedPrevious[it] == WishlistCoverReview.Approved }
    return if (orderedApproved == previousApproved) {
        WishlistCoverSaveNotice.AddedApprovedOrderHeld
    } else {
        WishlistCoverSaveNotice.AddedAndApprovedReordered
    }
}

/**
 * Restores a saved selection order, dropping blank and repeated ids.
 */
fun wishlistCoverRestoredSelection(orderedAssetIds: List<String>): List<String> =
    orderedAssetIds.uniqueNonEmpty()

private fun List<String>.uniqueNonEmpty(): List<String> {
    val seen = HashSet<String>()
    // Keeps each id's first occurrence; whitespace-only ids count as blank.
    return filter { it.isNotBlank() && seen.add(it) }
}

private fun statusByAssetId(
    previous: List<WishlistCoverBaseline>,
): Map<String, WishlistCoverReview> {
    val statuses = linkedMapOf<String, WishlistCoverReview>()
    for (baseline in previous) {
        val status = baseline.status ?: continue
        if (baseline.assetId.isBlank()) continue
        // The first non-null status for a repeated id wins.
        if (baseline.assetId !in statuses) statuses[baseline.assetId] = status
    }
    return statuses
}
