@file:JvmName("WishlistAnchorIndexKt")

package com.sysatra.feature.wishlist.domain

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max

/**
 * This is the smallest meters-per-degree of latitude. Dividing by it overestimates the span.
 */
private const val METERS_PER_LATITUDE_DEGREE_MIN = 110_574.0

// Equator's meters-per-longitude-degree. This is the widest possible longitude
// span (it shrinks as |lat| grows toward 90° as cos(lat)).
private const val METERS_PER_LONGITUDE_DEGREE_AT_EQUATOR = 111_320.0

// Floor on cos(latitude) before it divides the longitude span, so a query
// near ±90° stays finite.
private const val COS_LATITUDE_FLOOR = 1e-6

/**
 * Symmetric degree bounds enclosing every point within [radiusMeters] of a
 * point at [latitude] — used as a cheap pre-filter on the spatial hash in
 * [WishlistAnchorIndex.candidateIndices]. The caller's exact distance check
 * stays the authority; this only trims which cells get examined.
 *
 * Latitude is a single conversion using [METERS_PER_LATITUDE_DEGREE_MIN].
 * Longitude divides by [METERS_PER_LONGITUDE_DEGREE_AT_EQUATOR] times the
 * cosine at the window's pole-most latitude (`|latitude| + latitudeSpan`),
 * where a degree of longitude is narrowest, so the span errs on the wide side.
 */
internal fun wishlistPrefilterSpans(
    latitude: Double,
    radiusMeters: Double,
): WishlistPrefilterSpans {
    val latitudeSpan = radiusMeters / METERS_PER_LATITUDE_DEGREE_MIN
    // If |latitude| plus the span passes 90°, the cosine goes negative and the floor below catches
    // it.
    val cosLatitude = cos(
        (abs(latitude) + latitudeSpan) * PI / 180.0
    )
    // At latitude 60 with 1000 m: latSpan ≈ 0.00904°, cos ≈ 0.4999, lonSpan ≈ 0.0180°. Near a pole
    // the floor makes the span huge, so the cell cap forces a full scan.
    val longitudeSpan = radiusMeters / (
        max(cosLatitude, COS_LATITUDE_FLOOR) * METERS_PER_LONGITUDE_DEGREE_AT_EQUATOR
    )
    return WishlistPrefilterSpans(
        latitude = latitudeSpan,
        longitude = longitudeSpan,
    )
}
