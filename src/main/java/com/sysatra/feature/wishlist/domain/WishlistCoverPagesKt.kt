@file:JvmName("WishlistCoverPagesKt")

package com.sysatra.feature.wishlist.domain

/**
 * Public cover pages: the non-blank cover URLs, followed by the route map when it
 * is enabled and the preview has at least two points.
 */
fun wishlistPublicCoverPages(
    isRouteEnabled: Boolean,
    routePreview: List<Pair<Double, Double>>,
    coverUrls: List<String>?,
): List<WishlistCoverPage> {
    // A null list counts as empty, and blank URLs are dropped before deciding whether any remote
    // page exists.
    val remote = coverUrls.orEmpty().filter { it.isNotBlank() }.map(WishlistCoverPage::Remote)
    val includeRoute = isRouteEnabled && routePreview.size >= 2
    return when {
        // The route map always comes last, after every remote page.
        remote.isNotEmpty() && includeRoute -> remote + WishlistCoverPage.RouteMap
        remote.isNotEmpty() -> remote
        includeRoute -> listOf(WishlistCoverPage.RouteMap)
        else -> emptyList()
    }
}

/**
 * Detail / sheet hero URLs. Uses the non-blank cover image URLs when present (else
 * the uploaded ones); when a public wishlist has a non-null but empty list, the hero
 * shows the branded fallback. Otherwise the trimmed local cover is used, if any.
 */
fun wishlistDetailHeroCoverUrls(
    isPublic: Boolean,
    coverImageUrls: List<String>?,
    uploadedCoverUrls: List<String> = emptyList(),
    localCoverUri: String? = null,
): List<String> {
    // A non-null coverImageUrls wins even if every entry is blank: [" "] yields nothing, and
    // uploadedCoverUrls is never consulted.
    val urls = (coverImageUrls ?: uploadedCoverUrls).filter { it.isNotBlank() }
    if (urls.isNotEmpty()) return urls

    // Public with a non-null list shows the branded fallback instead of the local cover.
    val branded = isPublic && coverImageUrls != null
    if (branded) return emptyList()

    // A whitespace-only local cover counts as absent.
    val legacy = localCoverUri?.trim().orEmpty()
    return if (legacy.isNotEmpty()) listOf(legacy) else emptyList()
}
