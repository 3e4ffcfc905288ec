/*
 * Turns each MosaicComposeEntryKind into a MosaicPoolPlan, or null when the input leaves no usable
 * ids. Selection inputs are deduplicated in order. An album selection is then narrowed to the
 * album's ids. When fewer ids remain than minimumPlayableCount, the plan has a null library scope
 * and a pending expand confirmation. After that is confirmed, the caller builds the replacement
 * plan with confirmedExpandingToLibrary or, for album menus, confirmedExpandingAlbumMenuToLibrary.
 * Every plan built here sets allowsElevatedReuse to true.
 */
package com.sysatra.feature.mosaic.domain

/**
 * Converts direct compose entry inputs into one pool plan.
 */
internal object MosaicComposePoolPolicy {
    /**
     * Re-read from MosaicPoolPolicy on every access, so it always follows curationOpenThreshold.
     */
    val minimumPlayableCount: Int get() = MosaicPoolPolicy.curationOpenThreshold

    fun plan(entry: MosaicComposeEntryKind): MosaicPoolPlan? {
        return when (entry) {
            is MosaicComposeEntryKind.TimelineSelection -> {
                // ["a", "", "b", "a"] becomes ["a", "b"]; if nothing remains, plan returns null.
                val ids =
                    dedupePreservingOrder(entry.selectedIds)
                        .takeIf { it.isNotEmpty() } ?: return null
                // At or above the minimum, the deduplicated selection serves as both the
                // representatives and the library scope.
                if (ids.size < minimumPlayableCount) {
                    MosaicPoolPlan(
                        representativeAssetIds = ids,
                        libraryScopeAssetIds = null,
                        pendingExpandConfirm = MosaicExpandConfirmKind.SELECTION_BELOW_MINIMUM,
                        allowsElevatedReuse = true,
                    )
                } else {
                    MosaicPoolPlan(
                        ids,
                        libraryScopeAssetIds = ids,
                        null,
                        allowsElevatedReuse = true
                    )
                }
            }

            is MosaicComposeEntryKind.AlbumSelection -> {
                // An empty album returns null straight away, before the selection is filtered.
                if (entry.albumLocalIds.isEmpty()) return null
                // Deduplication runs before the membership filter, so the surviving ids keep the
                // user's selection order.
                val ids =
                    dedupePreservingOrder(entry.selectedIds).filter {
                        entry.albumLocalIds.contains(
                            it
                        )
                    }
                        .takeIf { it.isNotEmpty() } ?: return null
                if (ids.size < minimumPlayableCount) {
                    MosaicPoolPlan(
                        representativeAssetIds = ids,
                        libraryScopeAssetIds = null,
                        pendingExpandConfirm = MosaicExpandConfirmKind.SELECTION_BELOW_MINIMUM,
                        allowsElevatedReuse = true,
                    )
                } else {
                    MosaicPoolPlan(
                        ids,
                        libraryScopeAssetIds = ids,
                        null,
                        allowsElevatedReuse = true
                    )
                }
            }

            is MosaicComposeEntryKind.AlbumMenu -> {
                // Sorting gives a stable order for ids that arrive as an unordered set.
                val ids = entry.albumLocalIds.sorted().takeIf { it.isNotEmpty() } ?: return null
                if (ids.size < minimumPlayableCount) {
                    // Below the minimum, the album ids are not kept in the plan, so confirming
                    // later must supply them again.
                    MosaicPoolPlan(
                        representativeAssetIds = emptyList(),
                        libraryScopeAssetIds = null,
                        pendingExpandConfirm = MosaicExpandConfirmKind.ALBUM_BELOW_MINIMUM,
                        allowsElevatedReuse = true,
                    )
                } else {
                    MosaicPoolPlan(
                        emptyList(),
                        libraryScopeAssetIds = ids,
                        null,
                        allowsElevatedReuse = true
                    )
                }
            }
        }
    }

    /** Below-minimum confirmed: expand to library; direct input stays representative. */
    fun confirmedExpandingToLibrary(pending: MosaicPoolPlan): MosaicPoolPlan =
        MosaicPoolPlan(
            representativeAssetIds = pending.representativeAssetIds,
            libraryScopeAssetIds = null,
            pendingExpandConfirm = null,
            allowsElevatedReuse = true,
        )

    /**
     * Rebuilds the representatives from the album ids, sorted as in plan, because the pending
     * album-menu plan holds none.
     */
    fun confirmedExpandingAlbumMenuToLibrary(albumLocalIds: Set<String>): MosaicPoolPlan =
        MosaicPoolPlan(
            representativeAssetIds = albumLocalIds.sorted(),
            libraryScopeAssetIds = null,
            pendingExpandConfirm = null,
            allowsElevatedReuse = true,
        )

    /**
     * Keeps the first occurrence of each id and drops empty strings; ["b", "a", "b"] gives ["b",
     * "a"].
     */
    fun dedupePreservingOrder(ids: List<String>): List<String> {
        val seen = LinkedHashSet<String>()
        val out = ArrayList<String>(ids.size)
        for (id in ids) {
            if (id.isEmpty() || seen.contains(id)) continue
            seen.add(id)
            out.add(id)
        }
        return out
    }
}
