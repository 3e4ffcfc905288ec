/*
 * Plans and measures a shareable wishlist poster on a fixed 720-unit-wide canvas.
 * wishlistPosterPlan turns places, photos, place-to-photo links and explicit export choices into
 * ordered rows, and counts places it drops. wishlistPosterMapPins and the stamp helpers read that
 * plan to place map pins and photo-location dots. The section height functions add up to the value
 * that wishlistPosterTotalHeight returns. That total then feeds the render scale and the map frame
 * fractions, so the row flags passed for measuring must match the rows that are drawn.
 */
package com.sysatra.feature.wishlist.domain

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

// Poster width in design units.
private const val WishlistPosterWidth = 720f

// Upper bound for the poster render density.
private const val MaxForegroundRenderScale = 3f
/**
 * Longest rendered edge allowed, in pixels; dividing it by the logical height gives the edge cap.
 */
private const val PosterShareEdgeBudget = 24000f

/**
 * Render density for the poster, capped by a total pixel budget and by the longest rendered edge.
 */
fun wishlistPosterRenderScale(logicalHeight: Float): Float {
    // A non-positive height returns the maximum scale at once, which also keeps the later division
    // by logicalHeight away from zero.
    if (logicalHeight <= 0f) return MaxForegroundRenderScale
    val area = WishlistPosterWidth * logicalHeight
    if (area <= 0f) return MaxForegroundRenderScale
    val budgetPixels = 26_000_000f
    // The area cap keeps width times height times the square of the scale under the budget. For a
    // height of 10000, the area is 7.2e6 and the area cap is sqrt(3.61), about 1.90. The edge cap
    // is 2.4, so the result is 1.90. For a height of 3000, both caps exceed 3, so the result is 3.
    val areaCap = sqrt(budgetPixels / area)
    val edgeCap = PosterShareEdgeBudget / logicalHeight
    return minOf(MaxForegroundRenderScale, areaCap, edgeCap)
}

/**
 * Gives the map rectangle as fractions of the poster: 64 units from the left, 22 below the header,
 * 616 square. Returns null for invalid sizes or when the map would pass the bottom of the poster.
 */
fun wishlistPosterMapFrame(
    logicalHeight: Float,
    headerHeight: Float,
): WishlistPosterMapFrame? {
    if (logicalHeight <= 0f || headerHeight < 0f) return null
    val mapTop = headerHeight + 22f
    val mapHeight = 616f
    // With a 200-unit header, mapTop is 222, so the poster must be at least 838 units tall.
    if (mapTop + mapHeight > logicalHeight) return null
    return WishlistPosterMapFrame(
        leftFraction = 64f / WishlistPosterWidth,
        topFraction = mapTop / logicalHeight,
        widthFraction = 616f / WishlistPosterWidth,
        heightFraction = mapHeight / logicalHeight,
    )
}

fun wishlistPosterHeaderHeight(
    metrics: WishlistPosterMetrics,
    hasDescription: Boolean,
    hasFilterCaption: Boolean = false,
): Float {
    var h = 28f + metrics.brand
    h += 8f + metrics.section
    h += 8f + metrics.name
    // The filter caption reuses the description text height, with its own 10-unit gap.
    if (hasFilterCaption) h += 10f + metrics.desc
    // Without a description, only a 10-unit spacer sits before the stats line.
    h += (if (hasDescription) 8f + metrics.desc else 10f)
    h += metrics.stats
    h += 22f
    return h
}

/**
 * Fixed 644 units of map area and spacing, plus the attribution text line.
 */
fun wishlistPosterMapBlockHeight(metrics: WishlistPosterMetrics): Float =
    metrics.attribution + 644f

fun wishlistPosterFooterHeight(
    metrics: WishlistPosterMetrics,
    hasQr: Boolean,
): Float {
    // The QR footer stacks the caption, gaps and an 88-unit code; the plain footer is one text
    // line. Both get 24 units of bottom padding.
    var h = if (hasQr) {
        metrics.qrCaption + 18f + 8f + 88f
    } else {
        metrics.footer + 18f
    }
    h += 24f
    return h
}

fun wishlistPosterRowHeight(
    metrics: WishlistPosterMetrics,
    city: Boolean,
    hasPhotos: Boolean,
): Float {
    // City rows use a fixed 88-unit top block, while place rows stack the title and date lines.
    val top = if (city) 88f + 4f else metrics.title + 4f + metrics.date
    var h = top + 26f
    // A photo strip adds 200 units of tile height and a 10-unit gap.
    if (hasPhotos) h += 200f + 10f
    return h
}

/**
 * Each pair in rows is (city, hasPhotos), in draw order. Sections are added in order: header,
 * optional map, rows, footer.
 */
fun wishlistPosterTotalHeight(
    metrics: WishlistPosterMetrics,
    hasDescription: Boolean,
    hasMap: Boolean,
    rows: List<Pair<Boolean, Boolean>>,
    hasQr: Boolean,
    hasFilterCaption: Boolean = false,
): Float {
    var h = wishlistPosterHeaderHeight(metrics, hasDescription, hasFilterCaption)
    if (hasMap) h += wishlistPosterMapBlockHeight(metrics)
    rows.forEach { (city, hasPhotos) ->
        h += wishlistPosterRowHeight(metrics, city, hasPhotos)
    }
    h += wishlistPosterFooterHeight(metrics, hasQr)
    return h
}

/**
 * Collection places are skipped. A place without a plan row still gets a pin, with visited false
 * and no asset. Places with no coordinates and no stamp points are dropped.
 */
fun wishlistPosterMapPins(
    places: List<WishlistPosterPlace>,
    plan: WishlistPosterPlan,
): List<WishlistPosterMapPin> {
    val planByPoi = plan.rows.associateBy { it.poiId }

    return places
        .filter { it.kind != "collection" }
        .mapNotNull { place ->
            val row = planByPoi[place.poiId]
            val point = when {
                place.latitude != null && place.longitude != null -> {
                    WishlistPosterPoint(place.latitude, place.longitude)
                }

                // Falls back to the centroid of the row's photo locations; the == true check
                // covers both a missing row and a null stamp.
                row?.stamp?.isNotEmpty() == true -> averagePoint(row.stamp)

                else -> null
            } ?: return@mapNotNull null
            WishlistPosterMapPin(
                point = point,
                visited = row != null,
                poiId = place.poiId,
                assetId = row?.assetIds?.firstOrNull(),
            )
        }
}

/**
 * The caller only passes non-empty lists, so the division by size is never by zero.
 */
private fun averagePoint(points: List<WishlistPosterPoint>): WishlistPosterPoint =
    WishlistPosterPoint(
        latitude = points.sumOf { it.latitude } / points.size,
        longitude = points.sumOf { it.longitude } / points.size,
    )

/**
 * Trims whitespace and trailing slashes from base, so "base/" and "base" both yield
 * "base/wishlist/<id>".
 */
fun wishlistPublicShareUrl(base: String, wishlistId: String): String {
    val id = wishlistId.trim()
    return "${base.trim().trimEnd('/')}/wishlist/$id"
}

fun wishlistPosterPlan(
    places: List<WishlistPosterPlace>,
    photos: List<WishlistExportPhoto>,
    linksByPoi: Map<String, Set<String>>,
    exports: Map<String, List<String>>,
    routeEnabled: Boolean,
): WishlistPosterPlan {
    val photoById = photos.associateBy { it.id }
    val rows = mutableListOf<WishlistPosterRowPlan>()
    var omitted = 0

    places
        .filter { it.kind != "collection" }
        .forEach { place ->
            val row = if (place.scope == "city") {
                cityRow(place, photos, photoById, linksByPoi, exports)
            } else {
                placeRow(place, photoById, linksByPoi, exports)
            }
            // A place whose row builder returns null, because it has no usable photos, is counted
            // rather than shown.
            if (row == null) omitted++ else rows.add(row)
        }

    // With a route, rows keep their source order. Otherwise, the newest earliest-photo comes
    // first, and ties fall back to source order.
    val ordered = if (routeEnabled) {
        rows.sortedWith(compareBy(WishlistPosterRowPlan::sourceIndex))
    } else {
        rows.sortedWith(
            compareByDescending<WishlistPosterRowPlan> { it.earliestTakenAtMillis }
                .thenBy { it.sourceIndex },
        )
    }

    return WishlistPosterPlan(ordered, omitted)
}

// Samples the stamp points and fits them, without distortion, centred into [rect] using an
// equirectangular projection around the sample's middle latitude. Returns pixel (x, y) pairs with
// north up; identical points all land in the centre of [rect].
fun wishlistPosterStampDots(
    points: List<WishlistPosterPoint>,
    rect: WishlistPosterRect,
    limit: Int = 48,
): List<Pair<Float, Float>> {
    val sample = wishlistPosterStampSample(points, limit)
    if (sample.isEmpty() || rect.width <= 0f || rect.height <= 0f) return emptyList()

    val midLatitude = (sample.minOf { it.latitude } + sample.maxOf { it.latitude }) / 2.0
    val metersPerLatitudeDegree = 111_320.0
    // Longitude degrees shrink with the cosine of latitude, so x and y come out in comparable
    // metres.
    val metersPerLongitudeDegree = metersPerLatitudeDegree * cos(midLatitude * PI / 180.0)

    val xs = sample.map { it.longitude * metersPerLongitudeDegree }
    val ys = sample.map { it.latitude * metersPerLatitudeDegree }
    val minX = xs.minOf { it }
    val maxX = xs.maxOf { it }
    val minY = ys.minOf { it }
    val maxY = ys.maxOf { it }
    val spanX = maxX - minX
    val spanY = maxY - minY
    if (spanX <= 0.0 && spanY <= 0.0) {
        return sample.map { rect.left + rect.width / 2f to rect.top + rect.height / 2f }
    }
    // The smaller fit scale keeps both axes inside rect. An axis with zero span gives infinity, so
    // the other axis decides.
    val scale = minOf(
        if (spanX > 0.0) rect.width / spanX else Double.POSITIVE_INFINITY,
        if (spanY > 0.0) rect.height / spanY else Double.POSITIVE_INFINITY,
    )
    // startY is the bottom of the fitted box, because y is flipped to put north up. For a 100x50
    // rect with spans of 200 m by 50 m, the scale is 0.5, so the drawing is 100 wide and 25 tall,
    // centred vertically.
    val startX = rect.left + rect.width / 2.0 - spanX * scale / 2.0
    val startY = rect.top + rect.height / 2.0 + spanY * scale / 2.0
    return xs.zip(ys).map { (x, y) ->
        (startX + (x - minX) * scale).toFloat() to (startY - (y - minY) * scale).toFloat()
    }
}

fun <T> wishlistPosterStampSample(points: List<T>, limit: Int): List<T> {
    // A non-positive limit returns every point unsampled.
    if (limit <= 0 || points.size <= limit) return points
    // Evenly distributed deterministic sample (not just the first N).
    return List(limit) { index -> points[index * points.size / limit] }
}

private fun cityRow(
    place: WishlistPosterPlace,
    allPhotos: List<WishlistExportPhoto>,
    photosById: Map<String, WishlistExportPhoto>,
    linksByPoi: Map<String, Set<String>>,
    exports: Map<String, List<String>>,
): WishlistPosterRowPlan? {
    val cityQid = place.cityQid.trim()
    // City members are photos tagged with the city identifier, ordered by time and then id, so the
    // selection is stable.
    val memberCandidates = if (cityQid.isEmpty()) {
        emptyList()
    } else {
        allPhotos.filter { cityQid in it.cityQids }
            .sortedWith(compareBy<WishlistExportPhoto> { it.takenAtMillis }.thenBy { it.id })
    }

    // The explicit city-to-poi link survives even when QID metadata is missing.
    val linked = linksByPoi[place.poiId].orEmpty()
        .mapNotNull { photosById[it] }
    // The earliest time comes from the members first, then from linked photos. With neither, the
    // city is omitted.
    val first = memberCandidates.firstOrNull()?.takenAtMillis
        ?: linked.minOfOrNull { it.takenAtMillis }
        ?: return null
    // An explicit export entry for this place overrides automatic selection.
    val selected = if (exports.containsKey(place.poiId)) {
        exports[place.poiId]
    } else {
        wishlistCityPosterSelect(memberCandidates.map { it.toPosterPhoto() })
    }
    // Resolution runs against member ids only, so linked photos outside the city tag are never
    // exported.
    val assetIds = wishlistExportResolve(memberCandidates.map { it.id }, selected, null).exportIds
    // Only members with both latitude and longitude contribute stamp points.
    val stamp = memberCandidates.mapNotNull { photo ->
        val latitude = photo.latitude ?: return@mapNotNull null
        val longitude = photo.longitude ?: return@mapNotNull null
        WishlistPosterPoint(latitude = latitude, longitude = longitude)
    }
    return WishlistPosterRowPlan(
        poiId = place.poiId,
        title = place.name?.ifBlank { null } ?: place.poiId,
        earliestTakenAtMillis = first,
        assetIds = assetIds,
        stamp = stamp,
        sourceIndex = place.sourceIndex,
    )
}

private fun placeRow(
    place: WishlistPosterPlace,
    photosById: Map<String, WishlistExportPhoto>,
    linksByPoi: Map<String, Set<String>>,
    exports: Map<String, List<String>>,
): WishlistPosterRowPlan? {
    // A place row draws only on explicitly linked photos, sorted by time and then id.
    val photos = linksByPoi[place.poiId].orEmpty()
        .mapNotNull { photosById[it] }
        .sortedWith(compareBy<WishlistExportPhoto> { it.takenAtMillis }.thenBy { it.id })
    val first = photos.firstOrNull() ?: return null
    val assetIds = wishlistPlacePosterExportIds(
        isCity = false,
        pool = photos.filterNot { it.isVideo }.map { it.toPosterPhoto() },
        explicit = exports[place.poiId],
    )
    return WishlistPosterRowPlan(
        poiId = place.poiId,
        title = place.name?.ifBlank { null } ?: place.poiId,
        earliestTakenAtMillis = first.takenAtMillis,
        assetIds = assetIds,
        stamp = null,
        sourceIndex = place.sourceIndex,
    )
}

/** Width of each photo tile in a poster thumbnail row (design px, [count] tiles + 6px gaps). */
fun wishlistPosterPhotoWidth(count: Int): Float {
    if (count <= 0) return 0f
    val gap = 6f
    // For 3 tiles: (720 − 104 − 12) / 3 gives about 201.3 units per tile.
    return (WishlistPosterWidth - 104f - gap * (count - 1)) / count
}
