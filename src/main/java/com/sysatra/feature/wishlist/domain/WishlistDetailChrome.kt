package com.sysatra.feature.wishlist.domain

/** Lists with at least this many places show inline search chrome; shorter lists offer search from the menu. */
const val WISHLIST_SEARCH_CHROME_MIN_PLACES = 8

data class WishlistDetailMeta(
    val placeCount: Int,
    val followCount: Int?,
    val viewCount: Int?,
)

enum class WishlistDetailEmptyKind {
    EmptyList,
    Filter,
    Search,
}

fun wishlistDetailMeta(
    placeCount: Int,
    followCount: Int,
    viewCount: Int,
): WishlistDetailMeta =
    WishlistDetailMeta(
        placeCount = placeCount,
        followCount = followCount.takeIf { it > 0 },
        viewCount = viewCount.takeIf { it > 0 },
    )

fun wishlistDetailEmptyKind(
    hasPlaces: Boolean,
    filteredEmpty: Boolean,
    query: String,
): WishlistDetailEmptyKind? = when {
    // A non-empty result never gets an empty state; an empty list wins over any filter or query.
    !filteredEmpty -> null
    !hasPlaces -> WishlistDetailEmptyKind.EmptyList
    query.isBlank() -> WishlistDetailEmptyKind.Filter
    else -> WishlistDetailEmptyKind.Search
}

/** The intro is visible when either the editorial hero or the route card is shown. */
fun wishlistDetailIntroVisible(
    editorialHero: Boolean,
    routeCardVisible: Boolean,
): Boolean = editorialHero || routeCardVisible

/**
 * Covers 1 to 7 places, the complement of the inline chrome for positive counts; an empty list
 * offers no search at all.
 */
fun wishlistOffersSearchInMenu(placeCount: Int): Boolean =
    placeCount in 1..(WISHLIST_SEARCH_CHROME_MIN_PLACES - 1)

fun wishlistShowsSearchChrome(placeCount: Int): Boolean = placeCount >= WISHLIST_SEARCH_CHROME_MIN_PLACES

/** Non-public lists with places show inline search when long enough or when search has been opened. */
fun wishlistShowsInlineSearch(
    publicDetail: Boolean,
    hasPlaces: Boolean,
    placeCount: Int,
    searchPresented: Boolean,
): Boolean = !publicDetail && hasPlaces && (wishlistShowsSearchChrome(placeCount) || searchPresented)

/** True when there is no intro, or the intro row (index 0) has scrolled out of view. */
fun wishlistScrolledPastIntro(
    introVisible: Boolean,
    firstVisibleItemIndex: Int,
): Boolean = if (introVisible) firstVisibleItemIndex > 0 else true

/** With chrome visible, the chrome row follows the intro row, so both must have scrolled out of view. */
fun wishlistScrolledPastChrome(
    introVisible: Boolean,
    chromeVisible: Boolean,
    firstVisibleItemIndex: Int,
): Boolean =
    if (!chromeVisible) {
        wishlistScrolledPastIntro(introVisible, firstVisibleItemIndex)
    } else {
        val chromeRowCount = if (introVisible) 1 else 0
        // With an intro, the chrome row sits at index 1, so index 2 must be first visible; without
        // one it sits at index 0.
        firstVisibleItemIndex > chromeRowCount
    }

fun wishlistShowsNavSearch(
    placeCount: Int,
    scrolledPastIntro: Boolean,
): Boolean = scrolledPastIntro && wishlistShowsSearchChrome(placeCount)

/** The editorial hero is shown only for lists with places, without a route, and while not searching. */
fun wishlistShowsEditorialHero(
    isRouteEnabled: Boolean,
    query: String,
    searchPresented: Boolean,
    hasPlaces: Boolean,
): Boolean = hasPlaces && !isRouteEnabled && !searchPresented && query.isBlank()

fun wishlistPublicVisitSummary(
    visited: Int,
    possibly: Int,
): WishlistPublicVisitSummary? =
    when {
        // Checked first, since either single case would also match when both counts are positive.
        visited > 0 && possibly > 0 -> WishlistPublicVisitSummary.Both
        visited > 0 -> WishlistPublicVisitSummary.Visited
        possibly > 0 -> WishlistPublicVisitSummary.Possibly
        else -> null
    }

fun wishlistShowsNavigationTitle(
    hasHero: Boolean,
    query: String,
    searchPresented: Boolean,
    scrolledPastHero: Boolean,
): Boolean =
    if (!hasHero || searchPresented || query.isNotBlank()) {
        // Without a hero, or while searching, the title is always shown.
        true
    } else {
        scrolledPastHero
    }

/**
 * Reports truncation only when both counts are known, so the message can quote them.
 */
fun wishlistCopyWasTruncated(
    cloneTruncated: Boolean,
    sourcePlaceCount: Int?,
    copiedPlaceCount: Int?,
): Boolean =
    cloneTruncated && sourcePlaceCount != null && copiedPlaceCount != null
