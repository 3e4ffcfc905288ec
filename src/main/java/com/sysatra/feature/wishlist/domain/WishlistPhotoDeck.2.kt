package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto
import kotlin.math.abs

const val WishlistPhotoDeckPlayHitSide = 60f
const val WishlistPhotoDeckPlayIconSide = 54f

fun wishlistPhotoDeckDragOutcome(
    dx: Float,
    dy: Float,
    horizontalCommit: Float,
    verticalDismiss: Float,
): WishlistPhotoDeckDragOutcome {
    // A vertical drag wins only when strictly steeper. An exact diagonal falls through to the
    // horizontal check, and an upward drag never dismisses.
    if (abs(dy) > abs(dx)) {
        return if (dy >= verticalDismiss) {
            WishlistPhotoDeckDragOutcome.Dismiss
        } else {
            WishlistPhotoDeckDragOutcome.None
        }
    }
    // The threshold is inclusive: dx equal to horizontalCommit already commits a swipe.
    if (abs(dx) < horizontalCommit) return WishlistPhotoDeckDragOutcome.None
    val swipe = if (dx > 0f) WishlistPhotoSwipe.Right else WishlistPhotoSwipe.Left
    return WishlistPhotoDeckDragOutcome.Swipe(swipe)
}

fun wishlistPhotoDeckTapZone(
    x: Float,
    cardWidth: Float,
    isVideo: Boolean = false,
    playHitSide: Float = WishlistPhotoDeckPlayHitSide,
): WishlistPhotoDeckTapZone? {
    // x equal to cardWidth is outside the card, and a width of zero or less gives no zone.
    if (cardWidth <= 0f || x < 0f || x >= cardWidth) return null
    val centerX = cardWidth / 2f
    return when {
        // Play is tested first so it overrides both halves. With width 300 and the default 60, x
        // from 120 to 180 plays.
        isVideo && abs(x - centerX) <= playHitSide / 2f -> WishlistPhotoDeckTapZone.Play
        x < centerX -> WishlistPhotoDeckTapZone.Previous
        else -> WishlistPhotoDeckTapZone.Next
    }
}

/** Collapses burst groups, then duplicate groups, to one display unit each. */
fun wishlistDeckCollapseDisplayUnits(photos: List<WishlistGpsStill>): List<WishlistGpsStill> {
    // Bursts are collapsed first, so the duplicate pass only sees burst survivors.
    val burstCollapsed = collapseDisplayGroups(photos, burst = true)
    return collapseDisplayGroups(burstCollapsed, burst = false)
}

private fun collapseDisplayGroups(
    photos: List<WishlistGpsStill>,
    burst: Boolean,
): List<WishlistGpsStill> {
    val keyed = linkedMapOf<String, WishlistGpsStill>()
    for (photo in photos) {
        // A blank or whitespace id counts as ungrouped. The "s:" and "g:" prefixes keep photo ids
        // apart from group ids.
        val groupId = (if (burst) photo.burstGroupId else photo.duplicateGroupId)?.trim().orEmpty()
        if (groupId.isEmpty()) {
            keyed["s:${photo.id}"] = photo
            continue
        }
        val key = "g:$groupId"
        val prior = keyed[key]
        val canonical = if (burst) photo.isBurstRepresentative else photo.isDuplicateRepresentative
        when {
            prior == null -> keyed[key] = photo
            (if (burst) prior.isBurstRepresentative else prior.isDuplicateRepresentative) -> Unit
            canonical -> keyed[key] = photo
        }
    }
    return keyed.values.toList()
}

/**
 * Sorting precedes collapsing, so without a representative the earliest photo is kept. The 60 cap
 * counts display units.
 */
fun wishlistRowEntryCards(
    snapshot: List<WishlistGpsStill>,
    boundIds: Set<String>,
    hiddenIds: Set<String>,
    rejectedIds: Set<String>,
): List<WishlistGpsStill> =
    wishlistDeckCollapseDisplayUnits(
        wishlistPhotoDeckOrder(
            snapshot.filterNot { it.id in boundIds || it.id in hiddenIds || it.id in rejectedIds },
        ),
    ).take(60)

fun wishlistBoundDeckCards(
    snapshot: List<WishlistGpsStill>,
    hiddenIds: Set<String>,
): List<WishlistGpsStill> =
    wishlistDeckCollapseDisplayUnits(
        wishlistPhotoDeckOrder(snapshot.filterNot { it.id in hiddenIds }),
    )

/**
 * Returns the tapped place first. When the tapped place is a member of [container], the other
 * members that are still active follow in the collection's order; otherwise only the tapped place
 * is returned.
 */
fun wishlistMemberDeckChain(
    container: WishlistPlaceDto,
    tapped: WishlistPlaceDto,
    activePlaceIds: Set<String>,
): List<WishlistPlaceDto> {
    val members = wishlistCollectionMembers(container)
    if (members.none { it.poiId == tapped.poiId }) return listOf(tapped)
    val chainMates = members
        .map { member -> wishlistMemberAsPlace(container, member) }
        .filter { it.id != tapped.id && it.id in activePlaceIds }
    return listOf(tapped) + chainMates
}

/**
 * id breaks ties on equal timestamps, so the order is deterministic.
 */
fun wishlistPhotoDeckOrder(photos: List<WishlistGpsStill>): List<WishlistGpsStill> =
    photos.sortedWith(compareBy<WishlistGpsStill> { it.takenAtMillis }.thenBy { it.id })

/**
 * Keeps advancing to the next place until one loads a non-empty set of cards. Returns `null` when
 * the queue has no current place left.
 */
suspend fun advanceToCards(
    queue: WishlistPhotoPlaceQueue,
    loadCards: suspend (WishlistPlaceDto) -> List<WishlistGpsStill>,
): Pair<WishlistPhotoPlaceQueue, List<WishlistGpsStill>>? {
    var cursor = queue
    while (true) {
        // Advancing happens before the first load, so the starting place is never loaded again.
        cursor = cursor.advanced()
        val target = cursor.current ?: return null
        val cards = loadCards(target)
        if (cards.isNotEmpty()) return cursor to cards
    }
}

/**
 * Keeps retreating to the previous place until one loads a non-empty set of cards. Returns `null`
 * when the queue cannot retreat further or has no current place.
 */
suspend fun retreatToCards(
    queue: WishlistPhotoPlaceQueue,
    loadCards: suspend (WishlistPlaceDto) -> List<WishlistGpsStill>,
): Pair<WishlistPhotoPlaceQueue, List<WishlistGpsStill>>? {
    var cursor = queue
    while (true) {
        cursor = cursor.retreated() ?: return null
        val target = cursor.current ?: return null
        val cards = loadCards(target)
        if (cards.isNotEmpty()) return cursor to cards
    }
}
