/*
 * Turns community image records into display data: rating summaries, half-step star glyphs and
 * visitor cards with parsed times and moderation hints. wishlistPoiStarFill produces a fill that
 * wishlistPoiStarGlyph compares against each star index. It also picks which member POI ids still
 * need a community fetch.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPoiImageDto
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

const val WISHLIST_POI_COMMUNITY_BATCH = 200

const val WISHLIST_POI_ROW_THUMB_LIMIT = 4

const val WISHLIST_POI_REVIEW_PAGE_LIMIT = 50

const val WISHLIST_POI_RATING_MIN = 1.0

const val WISHLIST_POI_RATING_MAX = 5.0

const val WISHLIST_POI_RATING_STEP = 0.5

const val WISHLIST_POI_RATING_AVERAGE_MIN_COUNT = 5

private const val RATING_STEP_TOLERANCE = 1e-9

/**
 * Null for zero or negative counts, and only a count below 5 ratings; average 4.26 with count 5
 * gives WithAverage("4.3", 5).
 */
fun wishlistPoiRatingSummary(average: Double, count: Int): WishlistPoiRatingSummary? {
    if (count <= 0) return null
    return if (count < WISHLIST_POI_RATING_AVERAGE_MIN_COUNT) {
        WishlistPoiRatingSummary.CountOnly(count)
    } else {
        WishlistPoiRatingSummary.WithAverage(
            averageText = wishlistPoiAverageText(average),
            count = count,
        )
    }
}

fun wishlistPoiAverageText(average: Double): String =
    String.format(Locale.US, "%.1f", average)

/**
 * Finite values from 1.0 to 5.0 on a 0.5 grid pass: 3.5 scales to 7.0 and passes, while 3.3 scales
 * to 6.6 and fails.
 */
fun wishlistPoiRatingIsValid(rating: Double): Boolean {
    if (!rating.isFinite()) return false
    if (rating < WISHLIST_POI_RATING_MIN || rating > WISHLIST_POI_RATING_MAX) return false
    val scaled = rating / WISHLIST_POI_RATING_STEP
    return abs(scaled - scaled.roundToInt()) <= RATING_STEP_TOLERANCE
}

/**
 * Rounds to the nearest half star and clamps to 0–5; 3.74 becomes 7.48 halves, rounds to 7 and
 * gives 3.5; NaN gives 0.
 */
fun wishlistPoiStarFill(average: Double): Double {
    if (!average.isFinite()) return 0.0
    val halves = (average / WISHLIST_POI_RATING_STEP).roundToInt()
    return (halves * WISHLIST_POI_RATING_STEP).coerceIn(0.0, WISHLIST_POI_RATING_MAX)
}

/**
 * With fill 3.5, stars 1–3 are Filled, star 4 is Half because 3.5 ≥ 3.5, and star 5 is Empty.
 */
fun wishlistPoiStarGlyph(index: Int, fill: Double): WishlistPoiStarGlyph {
    val threshold = index.toDouble()
    return when {
        fill >= threshold -> WishlistPoiStarGlyph.Filled
        fill >= threshold - WISHLIST_POI_RATING_STEP -> WishlistPoiStarGlyph.Half
        else -> WishlistPoiStarGlyph.Empty
    }
}

fun wishlistPoiVisitorCard(image: WishlistPoiImageDto): WishlistPoiVisitorCard {
    // Invalid or off-grid ratings become null rather than being clamped.
    val rating = image.rating?.takeIf(::wishlistPoiRatingIsValid)
    val comment = image.comment.trim().takeIf { it.isNotEmpty() }
    val reviewedAt = wishlistPoiParseInstant(image.reviewedAt)
    val uploadedAt = wishlistPoiParseInstant(image.uploadedAt)
    // Review time wins over upload time; if neither parses, both are null.
    val (timeMillis, timeKind) = when {
        reviewedAt != null -> reviewedAt.toEpochMilli() to WishlistPoiVisitorTimeKind.Reviewed
        uploadedAt != null -> uploadedAt.toEpochMilli() to WishlistPoiVisitorTimeKind.Uploaded
        else -> null to null
    }
    // Hints appear only on the viewer's own images, and only for "pending" or "rejected".
    val moderationHint =
        if (!image.isMine) {
            null
        } else {
            when (image.reviewStatus) {
                "pending" -> WishlistPlaceModerationHint.Pending
                "rejected" -> WishlistPlaceModerationHint.Rejected
                else -> null
            }
        }
    return WishlistPoiVisitorCard(
        image = image,
        authorName = image.authorName.trim().takeIf { it.isNotEmpty() },
        rating = rating,
        comment = comment,
        timeMillis = timeMillis,
        timeKind = timeKind,
        moderation = moderationHint,
    )
}

fun wishlistPoiVisitorCards(images: List<WishlistPoiImageDto>): List<WishlistPoiVisitorCard> =
    images.map(::wishlistPoiVisitorCard)

fun wishlistPoiVisitorStartIndex(
    cards: List<WishlistPoiVisitorCard>,
    tappedImageId: String,
): Int {
    // Falls back to 0 when the id is absent, including on an empty list.
    val index = cards.indexOfFirst { it.image.id == tappedImageId }
    return if (index >= 0) index else 0
}

fun wishlistPoiParseInstant(raw: String?): Instant? {
    if (raw.isNullOrBlank()) return null
    // A successful parse returns from the function; exceptions are swallowed and the offset form
    // is tried next.
    runCatching { return Instant.parse(raw) }
    runCatching { return OffsetDateTime.parse(raw).toInstant() }
    return null
}

fun wishlistMemberCommunityIdsToFetch(
    memberPoiIds: List<String>,
    settled: Set<String>,
    inFlight: Set<String>,
): List<String> {
    // Keeps trimmed, non-blank ids that are neither settled nor in flight, in first-seen order
    // without duplicates.
    val seen = HashSet<String>()
    val result = ArrayList<String>()
    for (raw in memberPoiIds) {
        val id = raw.trim()
        if (id.isEmpty()) continue
        if (id in settled || id in inFlight) continue
        if (seen.add(id)) result += id
    }
    return result
}
