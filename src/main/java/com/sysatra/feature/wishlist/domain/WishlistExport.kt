package com.sysatra.feature.wishlist.domain

/** Action rows shown in the wishlist share sheet.  */
fun wishlistShareMenuActions(
    isPublic: Boolean = false,
    wechatShareAvailable: Boolean = false,
): List<WishlistShareAction> = buildList {
    // WeChat needs both a public list and the share being available.
    if (isPublic && wechatShareAvailable) add(WishlistShareAction.WeChat)
    add(WishlistShareAction.Poster)
    add(WishlistShareAction.Moments)
}

/** Human title for the share-card hook plus optional list name suffix.  */
fun wishlistShareCardTitle(hook: String, listName: String, maxNameLength: Int = 24): String {
    val n = listName.trim()
    if (n.isEmpty()) return hook
    val short = if (n.length > maxNameLength) {
        // One character is kept back for the ellipsis. Example: a 30-char name with max 24 gives
        // 23 chars plus "…", 24 in total.
        n.take(maxNameLength - 1) + "…"
    } else {
        n
    }
    return "$hook · $short"
}

fun wishlistExportSaveCount(kind: WishlistExportKind): Int =
    when (kind) {
        WishlistExportKind.Poster -> 1
        WishlistExportKind.Moments -> 9
    }

fun wishlistExportCanSave(kind: WishlistExportKind, imageCount: Int): Boolean =
    imageCount == wishlistExportSaveCount(kind)

fun wishlistExportNoteVisible(kind: WishlistExportKind, didSave: Boolean): Boolean =
    kind == WishlistExportKind.Moments && !didSave

fun wishlistExportStorageKey(wishlistId: String, poiId: String): String? {
    val w = wishlistId.trim()
    val p = poiId.trim()
    if (w.isEmpty() || p.isEmpty()) return null
    return "$w|$p"
}

/** Trimmed, non-empty, distinct ids in input order; stops once exactly [max] ids are collected. */
fun wishlistExportNormalizeIds(ids: List<String>, max: Int = 6): List<String> {
    val out = LinkedHashSet<String>()
    for (raw in ids) {
        val id = raw.trim()
        // Only a non-empty id that is new to the set can stop the loop, so a max of 0 or less
        // never breaks and keeps every distinct id. Example: [" a", "a", "b", "c"] with max 2
        // gives [a, b].
        if (id.isNotEmpty() && out.add(id) && out.size == max) break
    }
    return out.toList()
}

/**
 * Export destinations for [places]: city places come from [wishlistExportCities], other places
 * from their linked photos (videos excluded). Collections and places without photos are dropped.
 */
fun wishlistExportAdjustPlaces(
    places: List<WishlistExportPlace>,
    photos: List<WishlistExportPhoto>,
    linksByPoi: Map<String, Set<String>>,
    covers: Map<String, String>,
    exports: Map<String, List<String>>,
): List<WishlistExportCity> {
    val loaded = wishlistExportCities(places, photos, covers, exports)
    // If poiIds repeat, the last loaded city wins.
    val loadedByPoi = loaded.associateBy { it.poiId }
    val photoIds = photos.associateBy { it.id }
    return places.mapNotNull { place ->
        val id = place.poiId.trim()
        when {
            place.kind == "collection" -> null
            id.isEmpty() -> null
            // A city place is dropped here when wishlistExportCities skipped it for a blank
            // cityQid or no photos.
            place.scope == "city" ->
                loadedByPoi[id]
            else -> {
                val linkIds = linksByPoi[id].orEmpty()
                val pool = linkIds.mapNotNull(photoIds::get)
                    .filter { it.id.isNotBlank() && !it.isVideo }
                    .sortedWith(compareBy<WishlistExportPhoto>({ it.takenAtMillis }).thenBy { it.id })
                if (pool.isEmpty()) {
                    null
                } else {
                    WishlistExportCity(
                        id,
                        place.name.ifBlank { id },
                        pool,
                        covers[id],
                        exports[id],
                        false,
                    )
                }
            }
        }
    }
}

/** City destinations with their photos, cover and saved export picks. */
fun wishlistExportCities(
    places: List<WishlistExportPlace>,
    photos: List<WishlistExportPhoto>,
    covers: Map<String, String>,
    exports: Map<String, List<String>>,
): List<WishlistExportCity> =
    places.mapNotNull { place ->
        if (place.scope != "city") return@mapNotNull null
        val poiId = place.poiId.trim()
        val cityQid = place.cityQid.trim()
        if (poiId.isEmpty() || cityQid.isEmpty()) return@mapNotNull null
        val cityPhotos = photos
            .filter { cityQid in it.cityQids && it.id.isNotBlank() }
            .sortedWith(compareBy<WishlistExportPhoto>({ it.takenAtMillis }).thenBy { it.id })
        if (cityPhotos.isEmpty()) return@mapNotNull null
        WishlistExportCity(
            poiId,
            place.name.ifBlank { poiId },
            cityPhotos,
            covers[poiId],
            exports[poiId],
        )
    }

/**
 * Best photo pick for a wishlist export: prefer valid explicit picks, else pool prefix.
 * [explicitExportIds] null means never customized (use pool prefix up to [max]).
 */
fun wishlistExportResolve(
    poolIds: List<String>,
    explicitExportIds: List<String>?,
    coverId: String?,
    max: Int = 6,
): WishlistExportResolution {
    val picked = explicitExportIds?.toSet()
    val exportIds = if (picked == null) {
        poolIds.take(max)
    } else {
        // Explicit picks are put back into pool order, and ids no longer in the pool are dropped.
        // An empty explicit list yields no exports, not the pool prefix.
        poolIds.filter { it in picked }.take(max)
    }
    val cover = coverId?.trim().orEmpty()
    // A cover that is missing or not in the pool falls back to the first pool photo. It is null
    // only when the pool is empty.
    val resolvedCover = cover.takeIf { it in poolIds } ?: poolIds.firstOrNull()
    return WishlistExportResolution(exportIds = exportIds, coverId = resolvedCover)
}

/**
 * Toggle one photo in a wishlist export selection (cap [max]); the result keeps [poolIds] order
 * and drops ids that are not in the pool.
 */
fun wishlistExportTogglePhoto(
    poolIds: List<String>,
    selected: List<String>,
    photoId: String,
    max: Int = 6,
): List<String> {
    val next = when {
        photoId in selected -> selected.filterNot { it == photoId }
        selected.size < max -> selected + photoId
        else -> selected
    }
    val pick = next.toSet()
    // Rebuilding from poolIds drops a toggled id that is not in the pool. It also trims a
    // selection that was already over max.
    return poolIds.filter { it in pick }.take(max)
}

fun WishlistGpsStill.toExportPhoto(): WishlistExportPhoto =
    WishlistExportPhoto(
        id = id,
        uri = uri,
        takenAtMillis = takenAtMillis,
        isVideo = isVideo,
        cityQids = cityQids,
        latitude = latitude,
        longitude = longitude,
    )

fun WishlistExportPhoto.toPosterPhoto(): WishlistCityPosterPhoto =
    WishlistCityPosterPhoto(
        id = id,
        latitude = latitude,
        longitude = longitude,
        takenAtMillis = takenAtMillis,
    )
