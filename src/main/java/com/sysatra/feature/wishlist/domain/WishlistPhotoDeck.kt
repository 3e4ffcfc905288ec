package com.sysatra.feature.wishlist.domain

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
