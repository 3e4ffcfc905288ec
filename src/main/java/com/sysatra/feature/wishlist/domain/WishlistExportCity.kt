package com.sysatra.feature.wishlist.domain

/**
 * A city unit that feeds the exporters: `poiId` + name + the [photos] pool, plus the optional resolved
 * selection (a `coverId` and/or the frozen `exportIds`).
 */
data class WishlistExportCity(
    val poiId: String,
    val name: String,
    val photos: List<WishlistExportPhoto>,
    /** The cover, or null for an auto pick. */
    val coverId: String?,
    /** The frozen export set, or null to auto-select. */
    val exportIds: List<String>?,
    /** Whether the auto pick uses [wishlistCityPosterSelect] rather than [wishlistBoundPosterIds]. */
    val usesCityDiversity: Boolean = true,
) {
    /** The ids of all [photos]. */
    val poolIds: List<String> get() = photos.map { it.id }

    /** Resolves [poolIds] against [exportIds] (or the auto pick when it is null) and [coverId]. */
    val resolution: WishlistExportResolution get() {
        // Only a null exportIds triggers the auto pick; an explicit list, even an empty one, is
        // used as given.
        val selected = exportIds ?: run {
            val pool = photos.map { it.toPosterPhoto() }
            if (usesCityDiversity) wishlistCityPosterSelect(pool) else wishlistBoundPosterIds(pool)
        }
        // Recomputed on every read because this is a getter, so each access reruns the auto pick.
        return wishlistExportResolve(poolIds, selected, coverId)
    }
}
