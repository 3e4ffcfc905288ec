package com.sysatra.feature.wishlist.domain

/**
 * In-memory POI lineup session made of candidate batches.
 *
 * - First batch → batch 0
 * - Each appended batch → batch 1, 2, …
 * - Previous / Next jumps between batches
 */
data class WishlistPoiCandidateSession(
    val batches: List<List<String>> = emptyList(),
    val activeBatchIndex: Int = -1,
    val inputSignature: String? = null,
) {
    /**
     * True after the first accepted batch; nothing shown removes batches except a signature
     * change.
     */
    val hasCandidates: Boolean get() = batches.isNotEmpty()

    val activeCandidates: List<String>
        get() = batches.getOrNull(activeBatchIndex).orEmpty()

    val canGoPrevious: Boolean get() = activeBatchIndex > 0

    /**
     * Index -1, meaning no batch yet, never allows Next.
     */
    val canGoNext: Boolean
        get() = activeBatchIndex >= 0 && activeBatchIndex + 1 < batches.size

    /** All batch bodies (oldest → newest) flattened into one list. */
    val previousBodies: List<String> get() = batches.flatten()

    /** Clear the session when the input signature changed. */
    fun invalidateIfSignatureChanged(signature: String): WishlistPoiCandidateSession {
        // A session that never stored a signature is never cleared.
        val wasActive = inputSignature
        return if (wasActive != null && wasActive != signature) WishlistPoiCandidateSession()
        else this
    }

    /**
     * Append a new batch of the first three non-blank texts and make it active (Previous / Next navigation).
     * Returns null when fewer than three non-blank texts are given.
     */
    fun appendBatch(
        texts: List<String>,
        signature: String,
    ): WishlistPoiCandidateSession? {
        // Blank texts don't count towards the three; five texts with two blank still qualify.
        val filtered = texts.map { it.trim() }.filter { it.isNotEmpty() }
        if (filtered.size < 3) return null
        // If the signature changed, old batches are dropped, so the new batch becomes batch 0.
        val session = invalidateIfSignatureChanged(signature)
        val updated = session.batches + listOf(filtered.take(3))
        return copy(
            batches = updated,
            activeBatchIndex = updated.lastIndex,
            inputSignature = signature,
        )
    }

    fun selectPrevious(): WishlistPoiCandidateSession =
        if (canGoPrevious) copy(activeBatchIndex = activeBatchIndex - 1) else this

    fun selectNext(): WishlistPoiCandidateSession =
        if (canGoNext) copy(activeBatchIndex = activeBatchIndex + 1) else this
}
