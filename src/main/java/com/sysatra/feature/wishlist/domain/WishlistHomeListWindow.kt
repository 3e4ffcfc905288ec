package com.sysatra.feature.wishlist.domain

/**
 * Number of followed lists shown upfront in the followed shelf.
 */
const val WishlistFollowedPreviewLimit = 8

/**
 * Followed shelves with more items than the preview limit show a "view all" link.
 */
fun wishlistShowsFollowedViewAll(total: Int): Boolean = total > WishlistFollowedPreviewLimit

/**
 * First-screen shelf columns for the followed row: one item per column for up to two
 * previewed items, otherwise pairs.
 */
fun <T> wishlistFollowedShelfColumns(items: List<T>): List<List<T>> {
    val preview = items.take(WishlistFollowedPreviewLimit)
    // Only the first eight items are kept. Two items give [[a],[b]]; five give [[a,b],[c,d],[e]];
    // twelve give four pairs.
    return if (preview.size <= 2) preview.map { listOf(it) } else preview.chunked(2)
}

/**
 * Deliberately false: a full swipe means the destructive "取消关注" and must never be one
 * easy gesture.
 */
const val WishlistFollowedUnfollowAllowsFullSwipe = false

/** 我去过的 loads in pages of this many. */
const val WishlistMinePageSize = 10

/** "加载更多" reveal size for 喜欢的清单. */
const val WishlistFollowedPageSize = 20

/**
 * The count to show in a paged list: [pageSize] while [reset] is raised, otherwise
 * [current]; both floored at zero and clamped to [total].
 */
fun wishlistMineShown(current: Int, total: Int, reset: Boolean, pageSize: Int = WishlistMinePageSize): Int =
    minOf(if (reset) pageSize.coerceAtLeast(0) else current.coerceAtLeast(0), total.coerceAtLeast(0))

/**
 * 我去过的's inline "加载更多" count: advances [shown] by one [batch] (0 disables), clamped
 * at [total], only when [reportedShown] agrees with [shown]; otherwise [shown] is returned
 * unchanged.
 */
fun wishlistMineAdvance(
    shown: Int,
    reportedShown: Int,
    total: Int,
    batch: Int = WishlistMinePageSize,
): Int = if (reportedShown == shown && shown < total && batch > 0) {
    // With batch 10 and total 25, shown goes 10, 20, then 25.
    minOf(shown + batch, total.coerceAtLeast(0))
} else {
    // A report from a different count does not advance, so the same step is not applied twice.
    shown
}

/**
 * Which "shown" count to use for a surface: a live query keeps [shown] and remembers the
 * previous count, and once the search clears the remembered count is restored. Returns the
 * shown count and the new remembered value.
 */
fun wishlistRememberedShown(
    shown: Int,
    remembered: Int?,
    query: String,
): Pair<Int, Int?> = if (query.trim().isNotEmpty()) {
    // The first non-blank query stores shown, and later queries keep that value. With shown 30,
    // query "a" gives (30, 30). Clearing it gives (30, null).
    shown to (remembered ?: shown)
} else {
    (remembered ?: shown) to null
}

/**
 * 喜欢的清单's filter: case-insensitive substring match over the non-empty [fields] of each
 * item. A blank query returns all items.
 */
fun <T> wishlistListSearch(items: List<T>, query: String, fields: (T) -> List<String>): List<T> {
    val q = query.trim()
    // A blank query returns every item here, unlike the mine search, which returns none.
    if (q.isEmpty()) return items
    return items.filter { item ->
        fields(item).any { field -> field.isNotEmpty() && field.contains(q, ignoreCase = true) }
    }
}

/**
 * 我去过的's search through [matcher] over the non-empty [fields] of the items.
 * A blank query returns an empty list.
 */
fun <T> wishlistMineSearch(
    items: List<T>,
    query: String,
    matcher: ChineseNamePinyinMatcher = ChineseNamePinyinMatcher.shared,
    fields: (T) -> List<String>,
): List<T> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    val values = items.flatMap(fields)
    val rows = values.filter { it.isNotEmpty() }
    // Every item's non-empty values are primed before filtering, not only the matching ones.
    matcher.prime(rows)
    return matcher.filter(items, q, fields)
}

/** The mine search shows once there are more items than one page. */
fun wishlistShowsMineSearch(total: Int): Boolean = total > WishlistMinePageSize
