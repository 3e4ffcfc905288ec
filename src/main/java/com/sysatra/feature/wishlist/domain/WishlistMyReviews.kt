/*
 * Provides stateless helpers for a user's own reviews: text search, rating checks and formatting,
 * status parsing, a region fallback, conversion to a wishlist place, and paging. Both search
 * functions trim the query first, and the list filter calls wishlistMyReviewMatches for each item.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.MyPoiReviewDto
import com.sysatra.core.model.WishlistPlaceDto
import java.util.Locale
import kotlin.math.roundToInt

const val WishlistMyReviewsPageSize: Int = 20

fun wishlistMyReviewsQuery(query: String): String = query.trim()

fun wishlistMyReviewMatches(item: MyPoiReviewDto, query: String): Boolean {
    val needle = wishlistMyReviewsQuery(query)
    // The query matches if any non-empty name, comment or place field contains it, ignoring case.
    return needle.isEmpty() ||
        listOf(
            item.displayName,
            item.comment,
            item.city,
            item.province,
            item.country,
            item.cityEnglish,
            item.provinceEnglish,
        ).any { value -> value.isNotEmpty() && value.contains(needle, ignoreCase = true) }
}

fun wishlistMyReviewsFiltered(items: List<MyPoiReviewDto>, query: String): List<MyPoiReviewDto> {
    val needle = wishlistMyReviewsQuery(query)
    // An empty or whitespace-only query returns the same list instance, unfiltered.
    if (needle.isEmpty()) return items
    return items.filter { wishlistMyReviewMatches(it, needle) }
}

fun wishlistMyReviewRatingValid(rating: Double): Boolean {
    if (!rating.isFinite() || rating < 1.0 || rating > 5.0) return false
    // Only finite values from 1.0 to 5.0 in half steps pass: 3.5 gives 7 steps and passes, while
    // 3.2 gives 6.4 and fails. The 1e-9 tolerance absorbs floating-point error.
    val steps = rating / 0.5
    return kotlin.math.abs(steps - steps.roundToInt()) <= 1e-9
}

/**
 * Uses one decimal and a dot whatever the device locale, so 4 becomes "4.0". An invalid rating
 * gives null.
 */
fun wishlistMyReviewRatingText(rating: Double): String? =
    rating.takeIf(::wishlistMyReviewRatingValid)?.let { String.format(Locale.US, "%.1f", it) }

/**
 * Matching is exact and case-sensitive, so null or any other text gives null.
 */
fun wishlistMyReviewStatus(raw: String?): WishlistMyReviewStatus? =
    when (raw) {
        "pending" -> WishlistMyReviewStatus.Pending
        "rejected" -> WishlistMyReviewStatus.Rejected
        else -> null
    }

/**
 * Falls back from city to province to country, treating blank as empty, so the result can still be
 * blank.
 */
fun wishlistMyReviewRegion(item: MyPoiReviewDto): String =
    item.city.ifBlank { item.province }.ifBlank { item.country }

fun wishlistMyReviewPlace(item: MyPoiReviewDto): WishlistPlaceDto =
    WishlistPlaceDto(
        id = item.id,
        poiId = item.poiId,
        displayName = item.displayName,
        category = item.category,
        country = item.country,
        countryCode = item.countryCode,
        province = item.province,
        city = item.city,
        provinceEnglish = item.provinceEnglish,
        cityEnglish = item.cityEnglish,
        kind = item.kind,
        radiusOverrideM = item.radiusOverrideM,
        points = item.points,
    )

/**
 * A negative loaded count never reports more. With 20 loaded of 45 the result is true, and with 45
 * of 45 it is false.
 */
fun wishlistMyReviewsHasMore(loadedCount: Int, total: Int): Boolean =
    loadedCount >= 0 && total > loadedCount
