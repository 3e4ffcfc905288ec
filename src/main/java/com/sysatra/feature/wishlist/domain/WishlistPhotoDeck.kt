package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto
import kotlin.math.abs

/**
 * One in-memory queue per deck mode. A decision removes the card; undo restores it.
 */
data class WishlistPhotoDeck(
    val mode: WishlistPhotoDeckMode,
    val cards: List<WishlistGpsStill>,
    private val history: List<Decision> = emptyList(),
    private val browseIndex: Int = 0,
) {
    /**
     * Null when the deck is empty or the browse index is past the end.
     */
    val current: WishlistGpsStill? get() = cards.getOrNull(browseIndex)
    val remainingCount: Int get() = cards.size
    val decidedCount: Int get() = history.size
    val boundCount: Int get() = history.count { it.effect is WishlistPhotoDeckEffect.Bind }
    /**
     * Only the latest decision is checked, so one irreversible effect blocks undo of everything
     * before it.
     */
    val canUndo: Boolean get() = history.lastOrNull()?.effect?.reversed != null
    val isFinished: Boolean get() = cards.isEmpty()
    /** Back is always a non-destructive browsing move, not a queue mutation. */
    val canBrowsePrevious: Boolean get() = browseIndex > 0
    /** Next previews a later queued card; it is also non-mutating. */
    val canBrowseNext: Boolean get() = browseIndex + 1 < cards.size
    /**
     * True when deciding now would leave no following card, so browsing jumps back to index 0.
     */
    val wrapsToHeadAfterDecidingCurrent: Boolean
        get() = cards.size > 1 && browseIndex == cards.lastIndex

    /** Cards from the browse position onward, at most [depth] of them. */
    fun visibleStack(depth: Int): List<WishlistGpsStill> {
        if (depth <= 0) return emptyList()
        return cards.drop(browseIndex.coerceAtMost(cards.size)).take(depth)
    }

    fun browsingPrevious(): WishlistPhotoDeck? =
        if (canBrowsePrevious) copy(browseIndex = browseIndex - 1) else null

    fun browsingNext(): WishlistPhotoDeck? =
        if (canBrowseNext) copy(browseIndex = browseIndex + 1) else null

    /** Replaces the cards, keeping the browse position within bounds. */
    fun revisited(newCards: List<WishlistGpsStill>): WishlistPhotoDeck =
        copy(
            cards = newCards,
            browseIndex = browseIndex.coerceAtMost((newCards.size - 1).coerceAtLeast(0)),
        )

    /**
     * A swipe matching no mode rule still removes the card, recorded with effect None.
     */
    fun decide(swipe: WishlistPhotoSwipe): Pair<WishlistPhotoDeck, WishlistPhotoDeckEffect> {
        // With no current card the deck is returned unchanged.
        val card = current ?: return this to WishlistPhotoDeckEffect.None
        val effect = when {
            mode == WishlistPhotoDeckMode.BindUnbound && swipe == WishlistPhotoSwipe.Right ->
                WishlistPhotoDeckEffect.Bind(card.id)
            mode == WishlistPhotoDeckMode.BindUnbound && swipe == WishlistPhotoSwipe.Left ->
                WishlistPhotoDeckEffect.Reject(card.id)
            mode == WishlistPhotoDeckMode.ManageBound && swipe == WishlistPhotoSwipe.Left ->
                // A left swipe only records the unbind; the card moves to history.
                WishlistPhotoDeckEffect.Unbind(card.id)
            else -> WishlistPhotoDeckEffect.None
        }
        return removingCurrent(card, effect) to effect
    }

    /** Direct delete/hide actions share the same undoable queue-advance lifecycle. */
    fun decideLibraryAction(action: WishlistPhotoLibraryAction): Pair<WishlistPhotoDeck, WishlistPhotoDeckEffect> {
        val card = current ?: return this to WishlistPhotoDeckEffect.None
        val effect = when (action) {
            WishlistPhotoLibraryAction.Hide -> WishlistPhotoDeckEffect.Hide(card.id)
            WishlistPhotoLibraryAction.Delete -> WishlistPhotoDeckEffect.Delete(card.id)
        }
        return removingCurrent(card, effect) to effect
    }

    fun undo(): Pair<WishlistPhotoDeck, WishlistPhotoDeckUndo>? {
        val decision = history.lastOrNull() ?: return null
        // Leaves history intact when the latest effect has no reversal.
        val reversed = decision.effect.reversed ?: return null
        // The restored card goes to the front and becomes current, whatever the earlier browse
        // position.
        val restored = copy(
            cards = listOf(decision.card) + cards,
            history = history.dropLast(1),
            browseIndex = 0,
        )
        return restored to WishlistPhotoDeckUndo(
            decision.card.id,
            reversed,
            decision.consumedIds.ifEmpty { setOf(decision.card.id) },
        )
    }

    /**
     * Attach the consumed IDs to the most recent decision and drop those cards
     * from the queue.
     */
    fun settleDisplayUnit(ids: Set<String>): WishlistPhotoDeck {
        if (ids.isEmpty()) return this
        val settledHistory = if (history.isEmpty()) {
            history
        } else {
            // Only the latest decision receives the IDs; with empty history the cards are still
            // dropped.
            history.dropLast(1) + history.last().copy(consumedIds = ids)
        }
        // Shifts the browse position left by cards removed ahead of it, so the same card stays
        // current. For example, index 3 with two earlier cards removed becomes 1. An out-of-range
        // result resets to 0.
        val removedBeforeBrowseIndex = cards.take(browseIndex).count { it.id in ids }
        val updatedCards = cards.filterNot { it.id in ids }
        return copy(
            cards = updatedCards,
            history = settledHistory,
            browseIndex = (browseIndex - removedBeforeBrowseIndex)
                .takeIf { updatedCards.isNotEmpty() && it < updatedCards.size }
                ?.coerceAtLeast(0)
                ?: 0,
        )
    }

    data class Decision(
        val card: WishlistGpsStill,
        val effect: WishlistPhotoDeckEffect,
        val consumedIds: Set<String> = emptySet(),
    )

    private fun removingCurrent(card: WishlistGpsStill, effect: WishlistPhotoDeckEffect): WishlistPhotoDeck {
        /**
         * Captured before filtering, because removal shifts the indices of later cards.
         */
        val following = cards.getOrNull(browseIndex + 1)?.id
        val updated = cards.filterIndexed { index, _ -> index != browseIndex }
        // Stay on the card that followed the removed one, or wrap to the front
        // when there is none.
        val nextBrowseIndex = following
            ?.let { id -> updated.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
            ?: 0
        return copy(
            cards = updated,
            history = history + Decision(card, effect),
            browseIndex = nextBrowseIndex,
        )
    }
}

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
