/*
 * Holds the pure decision logic for the wishlist discover feed: paging limits, routing a search
 * query to the server or to a local filter, filtering out blocked items, ranking, and mosaic
 * thumbnail layout. A query first goes through wishlistDiscoverServerKeyword. A pure Latin query
 * yields no keyword and turns on local filtering, which wishlistDiscoverVisible applies after
 * removing blocked ids. The auto-load and load-more checks then combine the visible count, the
 * blocked-empty state and wishlistDiscoverCanLoadMore. Ranking sorts by tier and hits, then hands
 * each tier to wishlistDiscoverReorder.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistSummaryDto

/** Pure discover-page decisions. */

fun wishlistDiscoverCanLoadMore(state: WishlistDiscoverPaging): Boolean {
    // Nothing loaded yet or an unknown total disables load-more; e.g. loaded 30, total 100, pages
    // 2 gives true because 2 is under maxLoadedPages (8).
    if (state.loadedCount <= 0) return false
    if (state.totalCount <= 0) return false
    if (state.loadedCount >= state.totalCount) return false
    return state.pageCount < WishlistDiscoverSpec.maxLoadedPages
}

/** Offset for the next page. */
fun wishlistDiscoverNextOffset(state: WishlistDiscoverPaging): Int = state.loadedCount.coerceAtLeast(0)

/**
 * Both auto-load paths require canLoadMore, so the page cap stops repeated loading when nothing
 * ever becomes visible.
 */
fun wishlistDiscoverShouldAutoLoadMore(
    localFilterActive: Boolean,
    visibleCount: Int,
    isEmptyBecauseBlocked: Boolean,
    canLoadMore: Boolean,
): Boolean {
    if (wishlistDiscoverShouldAutoLoadForLocalFilter(localFilterActive, visibleCount, canLoadMore)) return true
    return canLoadMore && visibleCount == 0 && isEmptyBecauseBlocked
}

/** Upserts [incoming] into [existing] by [id], preserving first-seen order. */
fun <T> wishlistDiscoverMerge(
    existing: List<T>,
    incoming: List<T>,
    id: (T) -> String,
): List<T> {
    if (incoming.isEmpty()) return existing
    // Maps each id to its slot in out; if existing repeats an id, the later index wins, so
    // incoming replaces that copy.
    val seen = HashMap<String, Int>(existing.size + incoming.size)
    val out = existing.toMutableList()
    existing.forEachIndexed { index, value -> seen[id(value)] = index }
    // Example: existing [a1, b], incoming [c, a2] gives [a2, b, c]; a repeated id inside incoming
    // overwrites the slot it was first appended to.
    for (value in incoming) {
        val key = id(value)
        val slot = seen[key]
        if (slot == null) {
            seen[key] = out.size
            out += value
        } else {
            out[slot] = value
        }
    }
    return out
}

/** Latin-only queries are filtered locally instead of being sent as a server keyword. */
fun wishlistDiscoverServerKeyword(query: String): String? {
    val normalized = query.trim()
    if (normalized.isEmpty()) return null
    // Example: " paris " returns null, while "巴黎" or "paris 2" returns the trimmed text.
    if (wishlistDiscoverIsPureLatin(normalized)) return null
    return normalized
}

fun wishlistDiscoverIsPureLatin(query: String): Boolean {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return false
    // Only ASCII letters and whitespace pass; digits, punctuation and accented letters such as é
    // (code at least 0x80) make it false.
    return trimmed.all { ch ->
        ch.isWhitespace() || (ch.code < 0x80 && ch.isLetter())
    }
}

/** True when search must match the in-memory feed rather than a server keyword. */
fun wishlistDiscoverLocalFilterActive(query: String): Boolean {
    if (query.trim().isEmpty()) return false
    // True exactly for a non-blank, pure Latin query.
    return wishlistDiscoverServerKeyword(query) == null
}

fun wishlistDiscoverVisible(
    items: List<WishlistSummaryDto>,
    blocked: Set<String>,
    query: String,
    matcher: ChineseNamePinyinMatcher = ChineseNamePinyinMatcher.shared,
): List<WishlistSummaryDto> {
    // Blocked ids are removed before matching, so a blocked item never appears even when its name
    // matches.
    var visible = if (blocked.isEmpty()) items else items.filterNot { item -> item.id in blocked }
    val term = query.trim()
    if (term.isEmpty()) return visible
    // Primes the matcher with the non-empty names of the unblocked items, then matches each item
    // by its name alone.
    matcher.prime(visible.map { it.name }.filter { it.isNotEmpty() })
    return matcher.filter(visible, term) { item -> listOf(item.name) }
}

/**
 * The key is whatever wire value WishlistCategory.fromWire maps the input to.
 */
fun wishlistDiscoverCategoryKey(category: String): String = WishlistCategory.fromWire(category).wire

/** Interleaves categories and caps family runs inside each tier. */
fun <T> wishlistDiscoverReorder(
    items: List<T>,
    priority: (T) -> Int,
    familyKey: (T) -> String,
    categoryKey: (T) -> String,
    maxPerFamily: Int = WishlistDiscoverSpec.familyMax,
    minCategories: Int = WishlistDiscoverSpec.minCategories,
): List<T> {
    if (items.isEmpty()) return items
    // LinkedHashMap keeps input order within each priority; tiers are then emitted highest first,
    // e.g. priorities [1, 2, 1] give the tier-2 item, then both tier-1 items.
    val grouped = LinkedHashMap<Int, MutableList<T>>()
    for (item in items) {
        grouped.getOrPut(priority(item)) { mutableListOf() }.add(item)
    }
    val ordered = ArrayList<T>(items.size)
    for (tier in grouped.keys.sortedDescending()) {
        ordered += wishlistDiscoverReorderBand(
            grouped.getValue(tier),
            maxPerFamily = maxPerFamily,
            minCategories = minCategories,
            familyKey = familyKey,
            categoryKey = categoryKey,
        )
    }
    return ordered
}

/** Rotate up to [minCategories] category seeds to the head of each priority band (stable within band). */
private fun <T> wishlistDiscoverReorderBand(
    items: List<T>,
    maxPerFamily: Int,
    minCategories: Int,
    familyKey: (T) -> String,
    categoryKey: (T) -> String,
): List<T> {
    // Hard items from the family partition always come after the rotated main run, even when
    // rotation is skipped.
    val (main, hard) = wishlistFamilyPartition(items, maxPerFamily, familyKey)
    if (minCategories <= 1) return main + hard
    val seedIndices = mutableSetOf<Int>()
    val seedCategories = mutableSetOf<String>()
    val rotated = ArrayList<T>(items.size)
    // Picks the first item of each new category until minCategories are found; e.g. main
    // categories [A, A, B, C, D] with 3 give seeds at 0, 2, 3, so the result is [A, B, C, A, D].
    main.forEachIndexed { index, item ->
        if (seedCategories.size >= minCategories) return@forEachIndexed
        val category = categoryKey(item)
        if (category !in seedCategories) {
            seedCategories += category
            seedIndices += index
            rotated += item
        }
    }
    main.forEachIndexed { index, item ->
        if (index !in seedIndices) rotated += item
    }
    rotated += hard
    return rotated
}

/** Sorts by priority tier, then hit total, then original order, before reordering each tier. */
fun wishlistDiscoverRank(
    items: List<WishlistSummaryDto>,
    hits: Map<String, WishlistHitCounts>,
): List<WishlistSummaryDto> {
    // The index tie-break keeps input order among items with equal priority and hit total.
    val ordered = items.withIndex().sortedWith(
        compareByDescending<IndexedValue<WishlistSummaryDto>> { (_, item) ->
            wishlistDistributionPriorityRank(item)
        }.thenByDescending { (_, item) ->
            wishlistDiscoverHitTotal(hits[item.id])
        }.thenBy { (index, _) -> index },
    ).map { it.value }
    return wishlistDiscoverReorder(
        ordered,
        priority = { wishlistDistributionPriorityRank(it) },
        // An item with no family is its own family, so the per-family cap never groups it.
        familyKey = { wishlistFamilyQuotaKey(it) ?: it.id },
        categoryKey = { wishlistDiscoverCategoryKey(it.category) },
    )
}

/**
 * Missing counts or fields count as zero.
 */
fun wishlistDiscoverHitTotal(counts: WishlistHitCounts?): Int = (counts?.visited ?: 0) + (counts?.possibly ?: 0)

/** Ids of items with city scope or with a geo5 cell inside [footprintCells]. */
fun wishlistDiscoverCoordinateCandidateIds(
    items: List<WishlistSummaryDto>,
    footprintCells: Set<String>,
): List<String> {
    // With no footprint, even city-scoped items are excluded.
    if (footprintCells.isEmpty()) return emptyList()
    return items.mapNotNull { item ->
        if (item.hasCityScope) {
            item.id
        } else {
            // Items without geo5 cells match only through city scope.
            val geo5 = item.geo5Cells ?: emptyList()
            item.id.takeIf { geo5.any { it in footprintCells } }
        }
    }
}

fun wishlistDiscoverMonogram(name: String): String {
    val trimmed = name.trim()
    if (trimmed.isEmpty()) return ""
    val first = trimmed.first()
    // Example: "  berlin" gives "B", "東京" gives "東", and "élan" keeps "é" as is.
    return if (first.code < 0x80 && first.isLetter()) {
        first.uppercase()
    } else {
        first.toString()
    }
}

fun wishlistDiscoverMosaicFrames(
    count: Int,
    side: Float = WishlistDiscoverSpec.mosaicSide,
    gap: Float = WishlistDiscoverSpec.mosaicGap,
): List<WishlistDiscoverMosaicFrame> = when (count.coerceIn(0, WishlistDiscoverSpec.mosaicMaxPhotos)) {
    0 -> emptyList()
    1 -> listOf(WishlistDiscoverMosaicFrame(0f, 0f, side, side))
    2 -> {
        // With side 72 and gap 2, each half is 35 wide and the second frame starts at x 37.
        val half = (side - gap) / 2f
        listOf(
            WishlistDiscoverMosaicFrame(0f, 0f, half, side),
            WishlistDiscoverMosaicFrame(half + gap, 0f, half, side),
        )
    }
    else -> {
        // With the defaults, the tail is about 23.33 wide, the body about 46.67 wide, and the
        // right column starts at about 48.67, with two frames of height 35 at y 0 and y 37.
        val tailWidth = (side - gap) / 3f
        val bodyWidth = side - tailWidth - gap
        val halfHeight = (side - gap) / 2f
        listOf(
            WishlistDiscoverMosaicFrame(0f, 0f, bodyWidth, side),
            WishlistDiscoverMosaicFrame(bodyWidth + gap, 0f, tailWidth, halfHeight),
            WishlistDiscoverMosaicFrame(bodyWidth + gap, halfHeight + gap, tailWidth, halfHeight),
        )
    }
}

/**
 * True when items were loaded but blocking hid all of them.
 */
fun wishlistDiscoverIsEmptyBecauseBlocked(
    sourceCount: Int,
    blockedVisibleCount: Int,
): Boolean = sourceCount > 0 && blockedVisibleCount == 0

/**
 * Local (Latin) search keeps loading pages while nothing visible matches and more pages exist,
 * so the user is not stuck when the whole loaded batch is filtered out.
 */
fun wishlistDiscoverShouldAutoLoadForLocalFilter(
    localFilterActive: Boolean,
    visibleCount: Int,
    canLoadMore: Boolean,
): Boolean = localFilterActive && visibleCount == 0 && canLoadMore

fun wishlistDiscoverShowsLoadMore(
    displayedCount: Int,
    isEmptyBecauseBlocked: Boolean,
    isLoading: Boolean,
    isLoadingMore: Boolean,
    canLoadMore: Boolean,
): Boolean {
    if (isLoading) return false
    // With nothing displayed, the control still shows when blocking caused the emptiness, so the
    // user can page past blocked items.
    if (displayedCount <= 0 && !isEmptyBecauseBlocked) return false
    return isLoadingMore || canLoadMore
}
