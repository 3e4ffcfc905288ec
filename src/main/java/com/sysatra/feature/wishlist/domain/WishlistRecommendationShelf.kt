/*
 * Turns photo locations and candidate wishlists into a recommendation shelf: a visible part,
 * normally eight lists, plus a deferred tail. Stills become five-character geohash cells,
 * wishlistRecallShortlist keeps candidates touching those cells, and
 * wishlistRankRecommendationHits orders them by the hit counts it is given.
 * buildWishlistRecommendationShelf prefers one list per family, rotates the last slot by day, tops
 * up from a pool and keeps an extended shelf's previous order. wishlistShelfTailAction tells the
 * caller whether to append the tail or ask for a recall limit 20 larger, up to 60. Other helpers
 * derive a stable cover tone and pick a local cover photo.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistSummaryDto
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow

/**
 * Result of buildWishlistRecommendationShelf: visible is what the shelf shows, deferred holds
 * ranked hits that can be appended later, and recallLimit is the shortlist size the shelf was
 * built from.
 */
data class WishlistRecommendationShelf(
    val visible: List<WishlistSummaryDto>,
    val deferred: List<WishlistSummaryDto>,
    val personalized: Boolean,
    val recallSaturated: Boolean,
    val recallLimit: Int,
)

/**
 * Standard geohash alphabet; a 5-bit value from 0 to 31 indexes one character, and indexOf maps a
 * character back to its value.
 */
private const val geohashBase32 = "0123456789bcdefghjkmnpqrstuvwxyz"

/**
 * Blank or whitespace-only family keys yield null, which the family cap treats as unconstrained,
 * so such items never compete for a family slot.
 */
internal fun wishlistFamilyQuotaKey(item: WishlistSummaryDto): String? =
    item.familyKey.trim().takeIf { it.isNotEmpty() }

/**
 * A missing priority counts as 5; callers sort this descending, so an explicit priority above 5
 * ranks ahead of unset ones.
 */
internal fun wishlistDistributionPriorityRank(item: WishlistSummaryDto): Int =
    item.distributionPriority ?: 5

/**
 * Days since the fixed epoch date, clamped so earlier dates give 0; a date ten days after it gives
 * 10. A day index of 0 turns shelf rotation off.
 */
internal fun wishlistRecommendationDayIndex(date: LocalDate): Int =
    ChronoUnit.DAYS.between(LocalDate.of(2020, 1, 1), date)
        .toInt()
        .coerceAtLeast(0)

/**
 * Converts the instant to a calendar date in the given zone first, so the index changes at that
 * zone's midnight.
 */
internal fun wishlistRecommendationDayIndex(
    nowMillis: Long = System.currentTimeMillis(),
    zone: ZoneId = ZoneId.systemDefault(),
): Int = wishlistRecommendationDayIndex(
    Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate(),
)

/**
 * Five characters give cells of about 0.044 degrees in each direction, per geohashHalfSpan below.
 */
internal fun wishlistGeo5(latitude: Double, longitude: Double): String =
    encodeGeohash(latitude, longitude, 5)

/**
 * Duplicate cells collapse, so the footprint records which cells have photos, not how many.
 */
internal fun wishlistFootprintCells(stills: List<WishlistGpsStill>): Set<String> =
    stills.map { wishlistGeo5(it.latitude, it.longitude) }.toSet()

/**
 * Expands each cell to itself plus its neighbours, keeping first-seen order; cells that share
 * neighbours contribute them only once.
 */
internal fun wishlistClosedAround(cells: Set<String>): Set<String> {
    if (cells.isEmpty()) return emptySet()
    return cells.flatMapTo(linkedSetOf()) { cell -> wishlistGeoNeighbors(cell) }
}

/**
 * Steps one full cell size from the decoded centre in each direction and re-encodes at the same
 * length, giving the 3x3 block that includes the cell itself. Coordinates are clamped rather than
 * wrapped, so at the poles or the ±180 degree meridian several steps land on the same cell and
 * distinct leaves fewer than nine.
 */
internal fun wishlistGeoNeighbors(geohash: String): List<String> {
    if (geohash.isEmpty()) return emptyList()
    if (geohash.length > 12) return listOf(geohash)
    val (latitude, longitude) = decodeGeohashCenter(geohash)
    val (latSpan, lonSpan) = geohashHalfSpan(geohash.length)
    return (-1..1).flatMap { latStep ->
        (-1..1).map { lonStep ->
            encodeGeohash(
                latitude + latStep * 2 * latSpan,
                longitude + lonStep * 2 * lonSpan,
                geohash.length,
            )
        }
    }.distinct()
}

/**
 * Picks up to limit candidates whose geo5Cells overlap the footprint, ranked by how many of their
 * cells overlap.
 */
internal fun wishlistRecallShortlist(
    footprint: Set<String>,
    candidates: List<WishlistSummaryDto>,
    excludedIds: Set<String>,
    limit: Int = 20,
): List<WishlistSummaryDto> {
    // An empty footprint gives no recall at all, even for city-scoped lists.
    if (footprint.isEmpty() || limit <= 0) return emptyList()
    return candidates
        .mapNotNull { entry ->
            if (entry.id in excludedIds) return@mapNotNull null
            val hits = entry.geo5Cells.orEmpty().count { it in footprint }
            // City-scoped lists survive with zero hits and so sort after every list that has at
            // least one hit.
            if (hits == 0 && !entry.hasCityScope) return@mapNotNull null
            entry to hits
        }
        .sortedWith(
            compareByDescending<Pair<WishlistSummaryDto, Int>> { it.second }
                .thenByDescending { wishlistDistributionPriorityRank(it.first) }
                .thenByDescending { it.first.followCount }
                .thenByDescending { it.first.viewCount }
                .thenBy { it.first.id },
        )
        .take(limit)
        .map { it.first }
}

/**
 * Keeps only shortlist entries whose counts report a hit, so an entry missing from counts is
 * dropped; the possibly count outranks the visited count, followed by the same tie-breakers as the
 * shortlist.
 */
internal fun wishlistRankRecommendationHits(
    shortlist: List<WishlistSummaryDto>,
    counts: Map<String, WishlistHitCounts>,
): List<WishlistSummaryDto> =
    shortlist
        .filter { counts[it.id]?.hasHit == true }
        .sortedWith(
            compareByDescending<WishlistSummaryDto> { counts[it.id]?.possibly ?: 0 }
                .thenByDescending { counts[it.id]?.visited ?: 0 }
                .thenByDescending { wishlistDistributionPriorityRank(it) }
                .thenByDescending { it.followCount }
                .thenByDescending { it.viewCount }
                .thenBy { it.id },
        )

/**
 * Splits items into those within the per-family cap and the excess, both in input order. With cap
 * 1 and families A, A, B, A, selected is A1, B and overflow is A2, A3. Items without a family are
 * always selected.
 */
internal fun <T> wishlistFamilyPartition(
    items: List<T>,
    maxPerFamily: Int,
    familyKey: (T) -> String?,
): Pair<List<T>, List<T>> {
    // A non-positive cap disables the limit, so everything is selected.
    if (maxPerFamily <= 0) return items to emptyList()
    val counts = mutableMapOf<String, Int>()
    val selected = mutableListOf<T>()
    val overflow = mutableListOf<T>()
    items.forEach { item ->
        val family = familyKey(item)
        if (family == null) {
            selected += item
        } else {
            val count = counts[family] ?: 0
            if (count < maxPerFamily) {
                counts[family] = count + 1
                selected += item
            } else {
                overflow += item
            }
        }
    }
    return selected to overflow
}

/**
 * Fills up to limit from capped items first and only then from overflow, so family repeats appear
 * only when distinct families run out. With limit 3 and the partition above, the result is A1, B,
 * A2.
 */
internal fun <T> wishlistFamilyFillingShelf(
    items: List<T>,
    limit: Int,
    maxPerFamily: Int,
    familyKey: (T) -> String?,
): List<T> {
    if (limit <= 0) return emptyList()
    val (selected, overflow) = wishlistFamilyPartition(items, maxPerFamily, familyKey)
    val shelf = selected.take(limit).toMutableList()
    return shelf + overflow.take(limit - shelf.size)
}

/**
 * Non-negative remainder, so the offset stays within 0 until count even for a negative dayIndex;
 * callers only pass counts above 1.
 */
private fun rotatingOffset(dayIndex: Int, count: Int): Int {
    val offset = dayIndex % count
    return if (offset >= 0) offset else offset + count
}

// Rotates the last slot of a full shelf by day among the items that did not make it onto the shelf.
internal fun <T> wishlistRecommendationRotationShelf(
    items: List<T>,
    limit: Int,
    dayIndex: Int,
    maxPerFamily: Int,
    familyKey: (T) -> String?,
): List<T> {
    // The plain filling shelf is the base; rotation only ever changes its last slot.
    if (limit <= 0) return emptyList()
    val shelf = wishlistFamilyFillingShelf(items, limit, maxPerFamily, familyKey)
    // Rotation needs a positive day index and a full shelf; a shorter shelf already holds every
    // item.
    if (dayIndex <= 0 || shelf.size != limit) return shelf
    // Repeats the partition done inside wishlistFamilyFillingShelf to tell whether the shelf was
    // filled from capped items alone or needed overflow.
    val (selected, overflow) = wishlistFamilyPartition(items, maxPerFamily, familyKey)
    val keepCount = limit - 1
    val rotated = when {
        // More capped items than slots: the first limit-1 stay and the last slot cycles through
        // the remaining capped items. With limit 8 and 11 selected, indices 7 to 10 rotate, so day
        // 10 gives offset 10 mod 4 = 2, selected index 9.
        selected.size > limit -> selected
            .drop(keepCount)
            .takeIf { it.size > 1 }
            ?.let { selected.take(keepCount) + it[rotatingOffset(dayIndex, it.size)] }
        // The shelf used some overflow and more remains: the last slot cycles through the last
        // overflow item shown plus the unused ones. With limit 8, 6 selected and 5 overflow, two
        // overflow items are shown, indices 1 to 4 rotate, and day 5 shows overflow index 2.
        limit - selected.size > 0 && overflow.size > limit - selected.size -> {
            val keepOverflow = limit - selected.size
            overflow
                .drop(keepOverflow - 1)
                .takeIf { it.size > 1 }
                ?.let { shelf.dropLast(1) + it[rotatingOffset(dayIndex, it.size)] }
        }
        else -> null
    }
    // Exactly limit capped items, or overflow that exactly fills the gap, leaves nothing to rotate
    // in, so the filled shelf is kept.
    return rotated ?: shelf
}

/**
 * The visible part is the rotated shelf with one item per family; the second list holds every
 * other ranked item, in ranked order, matched by id.
 */
internal fun wishlistRecommendationShelfSplit(
    ranked: List<WishlistSummaryDto>,
    dayIndex: Int,
    limit: Int = 8,
): Pair<List<WishlistSummaryDto>, List<WishlistSummaryDto>> {
    val visible = wishlistRecommendationRotationShelf(
        items = ranked,
        limit = limit,
        dayIndex = dayIndex,
        maxPerFamily = 1,
        familyKey = ::wishlistFamilyQuotaKey,
    )
    val visibleIds = visible.map { it.id }.toSet()
    return visible to ranked.filterNot { it.id in visibleIds }
}

/**
 * Builds a shelf from the general pool under the same family and rotation rules, after removing
 * excluded ids.
 */
internal fun wishlistRecommendationFallback(
    candidates: List<WishlistSummaryDto>,
    excludedIds: Set<String>,
    dayIndex: Int,
    limit: Int = 8,
): List<WishlistSummaryDto> {
    val available = candidates.filterNot { it.id in excludedIds }
    return wishlistRecommendationRotationShelf(
        items = available,
        limit = limit,
        dayIndex = dayIndex,
        maxPerFamily = 1,
        familyKey = ::wishlistFamilyQuotaKey,
    )
}

/**
 * Keeps personalised items first and tops up from fallback, preferring fallback items whose family
 * is not yet shown. With families A and B shown, limit 4 and fallback A3, C1, C2, D1, the shelf is
 * A, B, C1, D1; with fallback A3, C1 it is A, B, C1, A3.
 */
internal fun wishlistRecommendationShelfFill(
    personalized: List<WishlistSummaryDto>,
    fallback: List<WishlistSummaryDto>,
    limit: Int = 8,
): List<WishlistSummaryDto> {
    if (limit <= 0) return emptyList()
    val shelf = personalized.take(limit).toMutableList()
    if (shelf.size >= limit) return shelf

    val seenIds = shelf.map { it.id }.toMutableSet()
    val seenFamilies = shelf.mapNotNull(::wishlistFamilyQuotaKey).toMutableSet()
    val deferred = mutableListOf<WishlistSummaryDto>()
    for (entry in fallback) {
        // Skips ids already on the shelf and ids repeated within fallback, since add returns false
        // for either.
        if (!seenIds.add(entry.id)) continue
        val family = wishlistFamilyQuotaKey(entry)
        if (family != null && family in seenFamilies) {
            deferred += entry
        } else {
            // Recording the family here sends later fallback items of the same family to deferred.
            if (family != null) seenFamilies += family
            shelf += entry
            if (shelf.size == limit) return shelf
        }
    }
    // Family repeats go in only after every new-family item, and only while there is room.
    for (entry in deferred) {
        if (shelf.size == limit) return shelf
        shelf += entry
    }
    return shelf
}

/**
 * Recall grows by 20 per step with 60 as the cap: 20 gives 40, 50 gives 60, and 60 or more gives
 * null.
 */
internal fun wishlistNextRecallLimit(after: Int): Int? =
    if (after >= 60) null else minOf(after + 20, 60)

/**
 * A shortlist that filled its whole limit may have been cut short, so it counts as saturated while
 * a larger limit exists; 20 of 20 is saturated, 60 of 60 is not.
 */
internal fun wishlistRecallSaturated(shortlistCount: Int, requestedLimit: Int): Boolean =
    shortlistCount >= requestedLimit && wishlistNextRecallLimit(requestedLimit) != null

/**
 * Ranked hits left off the visible shelf become deferred; fallback items that do not fit are
 * dropped rather than deferred.
 */
internal fun buildWishlistRecommendationShelf(
    rankedHits: List<WishlistSummaryDto>,
    pool: List<WishlistSummaryDto>,
    excludedIds: Set<String>,
    dayIndex: Int,
    recallLimit: Int,
    shortlistCount: Int,
    hadFootprint: Boolean,
    previouslyVisibleIds: List<String>,
    hitIds: Set<String>,
): WishlistRecommendationShelf {
    val (ranked, ordinaryRanked) = wishlistRecommendationShelfSplit(rankedHits, dayIndex)
    // Without a footprint the shortlist was not location-based, so it never asks for more recall.
    val recallSaturated = hadFootprint &&
        wishlistRecallSaturated(shortlistCount, recallLimit)
    // A full personalised shelf needs no fallback; otherwise the pool is searched without the
    // excluded ids and the ids already on the shelf.
    val visible = if (ranked.size >= 8) {
        ranked
    } else {
        val localShelfIds = ranked.map { it.id }
        val fallback = wishlistRecommendationFallback(
            candidates = pool,
            excludedIds = excludedIds + localShelfIds,
            dayIndex = dayIndex,
        )
        wishlistRecommendationShelfFill(ranked, fallback)
    }
    // personalized is true once any ranked hit is visible, even when fallback fills the rest, and
    // the retain step may still replace this fresh result.
    return wishlistRecommendationRetain(
        WishlistRecommendationShelf(
            visible = visible,
            deferred = ordinaryRanked,
            personalized = ranked.isNotEmpty(),
            recallSaturated = recallSaturated,
            recallLimit = recallLimit,
        ),
        previouslyVisibleIds = previouslyVisibleIds,
        hitIds = hitIds,
    )
}

// Keeps an already extended shelf in its previous order so that items don't jump around on refresh.
internal fun wishlistRecommendationRetain(
    fresh: WishlistRecommendationShelf,
    previouslyVisibleIds: List<String>,
    hitIds: Set<String>,
): WishlistRecommendationShelf {
    // Eight or fewer previously visible ids means the shelf was never extended, so the fresh
    // result stands.
    if (previouslyVisibleIds.size <= 8) return fresh
    // putIfAbsent keeps the first occurrence, so a visible entry beats a deferred one with the
    // same id.
    val freshById = LinkedHashMap<String, WishlistSummaryDto>()
    (fresh.visible + fresh.deferred).forEach { entry -> freshById.putIfAbsent(entry.id, entry) }
    // Keeps previous ids in their previous order, dropping any that are no longer in the fresh
    // result.
    val retained = previouslyVisibleIds.mapNotNull { id -> freshById[id] }
    // If none of the previous ids survive, the old order cannot be kept and the fresh shelf is
    // used.
    if (retained.isEmpty()) return fresh
    val retainedIds = retained.map { it.id }.toSet()
    // Fresh visible items missing from the previous list move to deferred, and personalized is
    // recomputed from hitIds because the visible set changed.
    return fresh.copy(
        visible = retained,
        deferred = (fresh.visible + fresh.deferred).filterNot { it.id in retainedIds },
        personalized = retained.any { it.id in hitIds },
    )
}

/**
 * Decides what reaching the end of the shelf should trigger. A busy state, or a reported count
 * that differs from the current visible count, means the report is stale, so nothing happens.
 * Deferred items are appended before more recall is requested, and recall extends only when
 * saturated and below the 60 cap.
 */
internal fun wishlistShelfTailAction(
    reportedVisibleCount: Int,
    visibleCount: Int,
    deferredCount: Int,
    recallSaturated: Boolean,
    recallLimit: Int,
    isBusy: Boolean,
): WishlistShelfTailAction = when {
    isBusy || reportedVisibleCount != visibleCount -> WishlistShelfTailAction.None
    deferredCount > 0 -> WishlistShelfTailAction.AppendDeferred
    wishlistNextRecallLimit(recallLimit) != null && recallSaturated -> WishlistShelfTailAction.ExtendRecall
    else -> WishlistShelfTailAction.None
}

/**
 * Reorders items so that pairs mix categories; at most one item is returned as given. Only odd
 * indices, the second item of a pair, are checked, and a repeat of its partner's category is
 * swapped with the first later item in the same block of four that differs. Categories X, X, Y, Z
 * become X, Y, X, Z, and null categories count as equal.
 */
internal fun <T> wishlistDiversifiedColumnOrder(
    items: List<T>,
    category: (T) -> Any?,
): List<T> {
    if (items.size <= 1) return items
    val ordered = items.toMutableList()
    for (index in 1 until ordered.size) {
        if (index % 2 == 0 || category(ordered[index]) != category(ordered[index - 1])) continue
        // The block ends at the next multiple of four, so at indices 3, 7 and so on the search
        // range is empty and the item stays.
        val windowEnd = minOf(ordered.size, ((index / 4) + 1) * 4)
        val replacement = (index + 1 until windowEnd).firstOrNull {
            category(ordered[it]) != category(ordered[index - 1])
        } ?: continue
        val old = ordered[index]
        ordered[index] = ordered[replacement]
        ordered[replacement] = old
    }
    return ordered
}

/**
 * Groups the reordered items in pairs, the last holding one item when the count is odd.
 */
internal fun <T> wishlistRecommendationColumns(
    items: List<T>,
    category: (T) -> Any?,
): List<List<T>> = wishlistDiversifiedColumnOrder(items, category).chunked(2)

/**
 * Base-31 polynomial over the UTF-8 bytes read as 0 to 255, with Long overflow wrapping, then
 * passed through abs; seed "a" hashes to 97.
 */
private fun wishlistCoverSeedHash(seed: String): Long {
    var hash = 0L
    for (byte in seed.toByteArray(Charsets.UTF_8)) {
        hash = hash * 31L + (byte.toLong() and 0xffL)
    }
    return abs(hash)
}

/**
 * The same seed always gets the same tone: the hash mod 6 picks one of six triples and the hash
 * divided by 6, mod 5, picks one of five shifts. Hash 97 gives triple 1 and shift index 16 mod 5 =
 * 1, that is -0.017.
 */
internal fun wishlistEditorialCoverTone(seed: String): WishlistCoverTone {
    val hash = wishlistCoverSeedHash(seed)
    val tone = when (hash % 6L) {
        1L -> floatArrayOf(0.78f, 0.92f, 0.42f)
        2L -> floatArrayOf(0.95f, 0.7f, 0.48f)
        3L -> floatArrayOf(0.7f, 0.88f, 0.5f)
        4L -> floatArrayOf(0.92f, 0.62f, 0.4f)
        5L -> floatArrayOf(0.82f, 0.98f, 0.58f)
        else -> floatArrayOf(0.88f, 1.0f, 0.55f)
    }
    val shift = floatArrayOf(-0.033f, -0.017f, 0.0f, 0.017f, 0.033f)[(hash / 6L % 5L).toInt()]
    return WishlistCoverTone(tone[0], tone[1], tone[2], shift)
}

/**
 * Flattens collections into their member places so each member can supply a cover, then delegates
 * to wishlistLocalCoverUri.
 */
internal fun wishlistDetailLocalCoverUri(
    places: List<WishlistPlaceDto>,
    listCategory: String,
    stills: List<WishlistGpsStill>,
    signals: WishlistPhotoSignals,
): String? {
    val orderedPlaces = places.flatMap(::wishlistCoverScorePlaces)
    return wishlistLocalCoverUri(orderedPlaces, listCategory, stills, signals)
}

private fun wishlistCoverScorePlaces(place: WishlistPlaceDto): List<WishlistScorePlace> {
    val members = if (place.kind == "collection") {
        wishlistCollectionMembers(place).map { member ->
            wishlistMemberAsPlace(place, member)
        }
    } else {
        listOf(place)
    }
    // A blank scope defaults to "place", and points become latitude, longitude pairs.
    return members.map { member ->
        WishlistScorePlace(
            poiId = member.poiId,
            kind = member.kind,
            scope = member.scope.ifBlank { "place" },
            cityQid = member.cityQid,
            placeType = member.category,
            radiusOverrideM = member.radiusOverrideM,
            points = member.points.map { point -> point.lat to point.lng },
        )
    }
}

/**
 * Returns the uri of the first usable photo, or null. A confirmed link for any place beats
 * location matching for every place; usable means not a video, with a non-blank uri and, in the
 * matching pass, not rejected for that place.
 */
internal fun wishlistLocalCoverUri(
    places: List<WishlistScorePlace>,
    listCategory: String,
    stills: List<WishlistGpsStill>,
    signals: WishlistPhotoSignals,
): String? {
    val stillsById = stills.associateBy { it.id }
    // The anchor index is built once and shared by every place's match.
    val index = WishlistAnchorIndex(stills)
    places.forEach { place ->
        if (place.kind == "collection" || place.poiId.isBlank()) return@forEach
        // Takes the first linked id that names a known still; ids absent from stills are ignored.
        val confirmedId = signals.linksByPoi[place.poiId].orEmpty()
            .firstOrNull { foundId -> stillsById[foundId]?.let { !it.isVideo && it.uri.isNotBlank() } == true }
        // getValue cannot miss, because confirmedId was only accepted when stillsById held it.
        if (confirmedId != null) return stillsById.getValue(confirmedId).uri
    }
    // Collections are skipped in both passes, but only the first pass also skips blank poiIds.
    places.forEach { place ->
        if (place.kind == "collection") return@forEach
        val rejected = signals.rejected(place.poiId)
        val still = wishlistMatchingStills(
            scope = place.scope,
            cityQid = place.cityQid,
            points = place.points,
            radiusOverrideM = place.radiusOverrideM,
            placeType = place.placeType,
            listCategory = listCategory,
            stills = stills,
            index = index,
        ).firstOrNull { !it.isVideo && it.uri.isNotBlank() && it.id !in rejected }
        if (still != null) return still.uri
    }
    return null
}

/**
 * Adds the local cover only when the item has no non-blank cover URL; a list of blank URLs is
 * replaced by the single local uri.
 */
internal fun wishlistWithLocalCover(
    item: WishlistSummaryDto,
    uri: String?,
): WishlistSummaryDto {
    if (uri.isNullOrBlank()) return item
    if (item.coverImageUrls.orEmpty().any { it.isNotBlank() }) return item
    return item.copy(coverImageUrls = listOf(uri))
}

/**
 * Standard geohash encoding: each bit halves the current longitude or latitude range in turn, and
 * every five bits become one alphabet character. Inputs are clamped first, so out-of-range
 * coordinates land in edge cells; a precision of 0 or less gives an empty string.
 */
internal fun encodeGeohash(latitude: Double, longitude: Double, precision: Int): String {
    val lat = latitude.coerceIn(-90.0, 90.0)
    val lon = longitude.coerceIn(-180.0, 180.0)
    var latRange = -90.0 to 90.0
    var lonRange = -180.0 to 180.0
    val builder = StringBuilder()
    var bits = 0
    var bitCount = 0
    // Geohash interleaves bits starting with longitude.
    var evenBit = true
    while (builder.length < precision) {
        if (evenBit) {
            val mid = (lonRange.first + lonRange.second) / 2.0
            if (lon >= mid) {
                // Bits fill from the top of the 5-bit group, so the first bit of each character is
                // worth 16.
                bits = bits or (1 shl (4 - bitCount))
                lonRange = mid to lonRange.second
            } else {
                lonRange = lonRange.first to mid
            }
        } else {
            val mid = (latRange.first + latRange.second) / 2.0
            if (lat >= mid) {
                bits = bits or (1 shl (4 - bitCount))
                latRange = mid to latRange.second
            } else {
                latRange = latRange.first to mid
            }
        }
        evenBit = !evenBit
        bitCount++
        if (bitCount == 5) {
            builder.append(geohashBase32[bits])
            bits = 0
            bitCount = 0
        }
    }
    return builder.toString()
}

/**
 * Replays the halvings of encodeGeohash and returns the centre of the final cell as latitude,
 * longitude. Case is ignored, characters outside the alphabet are skipped, and an empty hash
 * yields 0, 0.
 */
internal fun decodeGeohashCenter(hash: String): Pair<Double, Double> {
    var latRange = -90.0 to 90.0
    var lonRange = -180.0 to 180.0
    var evenBit = true
    for (char in hash.lowercase(Locale.ROOT)) {
        val value = geohashBase32.indexOf(char)
        if (value < 0) continue
        for (mask in intArrayOf(16, 8, 4, 2, 1)) {
            if (evenBit) {
                val mid = (lonRange.first + lonRange.second) / 2.0
                lonRange = if ((mask and value) != 0) mid to lonRange.second else lonRange.first to mid
            } else {
                val mid = (latRange.first + latRange.second) / 2.0
                latRange = if ((mask and value) != 0) mid to latRange.second else latRange.first to mid
            }
            evenBit = !evenBit
        }
    }
    return (latRange.first + latRange.second) / 2.0 to (lonRange.first + lonRange.second) / 2.0
}

// Half the height and width of a geohash cell of the given length, in degrees.
private fun geohashHalfSpan(precision: Int): Pair<Double, Double> {
    // At length 5, 25 bits split into 13 for longitude and 12 for latitude, so both half-spans
    // come to about 0.022 degrees.
    val bits = precision * 5
    // Longitude takes the extra bit of an odd total because encoding starts with longitude.
    val lonBits = (bits + 1) / 2
    return 90.0 / 2.0.pow(bits / 2) to 180.0 / 2.0.pow(lonBits)
}
