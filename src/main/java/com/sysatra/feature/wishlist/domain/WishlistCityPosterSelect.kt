/*
 * Chooses which photo ids go on a wishlist place poster and its export. City selection dedupes and
 * time-sorts the photos, cuts them into visits at long time gaps, and even-samples the visits down
 * to maxCount. It then fills slots in three passes: geohash cells at precision 6, then finer
 * precision-7 cells not already used, then a chronological fill that skips same-cell bursts. The
 * passes are joined and re-sorted by time. Region selection takes the earliest photos, and the
 * helpers are pure functions with no shared state.
 */
package com.sysatra.feature.wishlist.domain

/** 城市伪轨迹：先按旅程分段，再在每段内地理+时间分散取样。 */
fun wishlistCityPosterSelect(
    photos: List<WishlistCityPosterPhoto>,
    maxCount: Int = 6,
): List<String> {
    if (maxCount <= 0) return emptyList()
    // distinctBy keeps the first photo per id, and the time-then-id order is required because
    // splitVisits only compares neighbouring photos.
    val deduped = photos.distinctBy { it.id }.sortedWith(byTimeThenId)
    if (deduped.isEmpty()) return emptyList()
    val visits = splitVisits(deduped)
    // Visit sampling keeps the first and last visit; for example, 10 visits and 6 slots give step
    // 1.8 and visit indices 0,2,4,5,7,9.
    val slots = if (visits.size > maxCount) {
        evenSample(visits, maxCount)
    } else {
        visits
    }
    var selected = diversify(slots, precision = 6, maxCount = maxCount)
    if (selected.size < maxCount) {
        // The second pass drops photos whose precision-7 cell matches any selected photo, and
        // tryAdd also skips the ids already selected.
        selected = selected + diversify(
            slots,
            precision = 7,
            maxCount = maxCount - selected.size,
            avoidCells = selected,
            avoidCellPrecision = 7,
        )
    }
    if (selected.size < maxCount) {
        // The last pass may reuse cells, so it only rejects photos taken close in time to one
        // already placed in the same cell.
        selected = selected + fillTimeSeparated(
            slots,
            maxCount - selected.size,
            selected,
            minSpacingMs = TRACK_SAME_BLOCK_GAP_MS,
            avoidCellPrecision = 7,
        )
    }
    // The final order is chronological, whichever pass picked each photo.
    return selected.sortedWith(byTimeThenId).map { it.id }
}

/** 区域：按时间顺序取前 maxCount 张，不按地理分散。 */
fun wishlistBoundPosterIds(
    photos: List<WishlistCityPosterPhoto>,
    maxCount: Int = 6,
): List<String> = photos.distinctBy { it.id }.sortedWith(byTimeThenId).take(maxCount).map { it.id }

fun wishlistExportRowPhrase(
    exportCount: Int,
    maximum: Int = 6,
): WishlistExportRowPhrase {
    // A count of 3 with the default maximum of 6 returns Poster, and any count of 6 or more
    // returns Full.
    if (exportCount <= 0) return WishlistExportRowPhrase.None
    if (exportCount >= maximum) return WishlistExportRowPhrase.Full
    return WishlistExportRowPhrase.Poster
}

/** 导出顺序沿用素材池顺序；未指定时按城市/区域规则自动选取，最多 6 张。 */
fun wishlistPlacePosterExportIds(
    isCity: Boolean,
    pool: List<WishlistCityPosterPhoto>,
    explicit: List<String>?,
): List<String> {
    // An explicit list takes precedence even when it is empty, which yields no ids; explicit ids
    // that are not in the pool are dropped by the filter below.
    val wanted = (explicit ?: if (isCity) wishlistCityPosterSelect(pool) else wishlistBoundPosterIds(pool)).toSet()
    // The output follows the pool's first-occurrence order, not the explicit list's order.
    return pool.map { it.id }.distinct().filter { it in wanted }.take(6)
}

fun WishlistGpsStill.toPosterPhoto(): WishlistCityPosterPhoto =
    WishlistCityPosterPhoto(id, latitude, longitude, takenAtMillis)

private val byTimeThenId = compareBy<WishlistCityPosterPhoto> { it.takenAtMillis }.thenBy { it.id }

/**
 * 48 hours is 172,800,000 ms, and a gap of exactly that length stays in the same visit.
 */
private const val TRACK_VISIT_GAP_MS = 48 * 60 * 60 * 1000L
private const val TRACK_SAME_BLOCK_GAP_MS = 30 * 60 * 1000L

private fun splitVisits(photos: List<WishlistCityPosterPhoto>): List<List<WishlistCityPosterPhoto>> {
    val visits = mutableListOf<MutableList<WishlistCityPosterPhoto>>()
    var current = mutableListOf<WishlistCityPosterPhoto>()
    photos.forEach { photo ->
        val last = current.lastOrNull()
        // Each photo is compared with the previous one, not the visit's first, so a long chain of
        // closely spaced photos forms one visit.
        if (last != null && photo.takenAtMillis - last.takenAtMillis > TRACK_VISIT_GAP_MS) {
            visits.add(current)
            current = mutableListOf()
        }
        current.add(photo)
    }
    if (current.isNotEmpty()) visits.add(current)
    return visits
}

private fun diversify(
    visits: List<List<WishlistCityPosterPhoto>>,
    precision: Int,
    maxCount: Int,
    avoidCells: List<WishlistCityPosterPhoto> = emptyList(),
    avoidCellPrecision: Int = 7,
): List<WishlistCityPosterPhoto> {
    if (maxCount <= 0) return emptyList()
    val avoidCellKeys = if (avoidCells.isEmpty()) {
        emptySet()
    } else {
        avoidCells.map { cellKey(it, avoidCellPrecision) }.toSet()
    }
    // Cells keep groupBy's first-seen order, which is chronological by each cell's earliest photo.
    val visitCells = visits.map { visit ->
        visit
            .groupBy { cellKey(it, precision) }
            .values
            .map { items ->
                // 格内按离中位时间由近到远排序，中位时间取自整格（过滤前）
                val median = medianMillis(items)
                // For a cell with times 10, 20 and 60, the median is 20, giving the order 20, 10,
                // 60.
                items.sortedWith(
                    compareBy<WishlistCityPosterPhoto> { kotlin.math.abs(it.takenAtMillis - median) }
                        .thenBy { it.takenAtMillis }
                        .thenBy { it.id },
                )
            }
            .map { items ->
                if (avoidCellKeys.isEmpty()) {
                    items
                } else {
                    // Filtering comes after the median, so a cell's order does not change when
                    // some of its photos are removed.
                    items.filterNot { cellKey(it, avoidCellPrecision) in avoidCellKeys }
                }
            }
            .filter { it.isNotEmpty() }
    }
    // Each visit's weight is its count of non-empty cells, so a visit gets at most one photo per
    // cell.
    val visitQuota = quotas(visitCells.map { it.size }, maxCount)
    val out = mutableListOf<WishlistCityPosterPhoto>()
    visitCells.forEachIndexed { vi, cells ->
        val quota = visitQuota[vi]
        if (quota <= 0 || cells.isEmpty()) return@forEachIndexed
        // For 5 cells and a quota of 2, the picked cells are indices 0 and 4.
        val pickedCells = evenSampleIndices(cells.size, quota).toSet()
        val picked = mutableListOf<WishlistCityPosterPhoto>()
        pickedCells.forEach { ci ->
            tryAdd(picked, quota, cells, avoidCells, out, ci)
        }
        // If a picked cell had no untaken photo, the remaining cells are scanned in order; the
        // guard in tryAdd keeps picked within quota.
        if (picked.size < quota) {
            cells.indices.forEach { ci ->
                if (ci in pickedCells) return@forEach
                tryAdd(picked, quota, cells, avoidCells, out, ci)
                if (picked.size == quota) return@forEach
            }
        }
        out.addAll(picked)
    }
    return out
}

private fun tryAdd(
    picked: MutableList<WishlistCityPosterPhoto>,
    quota: Int,
    cells: List<List<WishlistCityPosterPhoto>>,
    avoid: List<WishlistCityPosterPhoto>,
    assigned: List<WishlistCityPosterPhoto>,
    cellIndex: Int,
) {
    if (picked.size >= quota) return
    val taken = takenIds(avoid, assigned, picked)
    // Cells are sorted nearest to median time first, so this takes the most central photo not used
    // by avoid, by earlier visits, or by this visit.
    val candidate = cells[cellIndex].firstOrNull { it.id !in taken } ?: return
    picked.add(candidate)
}

/** 补档允许近时间，仅跳过「同分享块」内明显连拍，尽量补足数量。 */
private fun fillTimeSeparated(
    visits: List<List<WishlistCityPosterPhoto>>,
    maxCount: Int,
    already: List<WishlistCityPosterPhoto>,
    minSpacingMs: Long,
    avoidCellPrecision: Int,
): List<WishlistCityPosterPhoto> {
    if (maxCount <= 0) return emptyList()
    val takenIds = already.map { it.id }.toSet()
    val candidates = visits.flatten().filter { it.id !in takenIds }.sortedWith(byTimeThenId)
    val out = mutableListOf<WishlistCityPosterPhoto>()
    candidates.forEach { candidate ->
        if (out.size == maxCount) return@forEach
        val blockKey = cellKey(candidate, avoidCellPrecision)
        // A photo placed at 10:00 blocks a same-cell candidate at 10:20, but one at 10:30 passes
        // because the check is strict.
        val sameBlockBurst = (already + out).any { placed ->
            cellKey(placed, avoidCellPrecision) == blockKey &&
                kotlin.math.abs(placed.takenAtMillis - candidate.takenAtMillis) < minSpacingMs
        }
        if (!sameBlockBurst) out.add(candidate)
    }
    return out
}

private fun takenIds(
    avoid: List<WishlistCityPosterPhoto>,
    assigned: List<WishlistCityPosterPhoto>,
    picked: List<WishlistCityPosterPhoto>,
): Set<String> {
    val ids = mutableSetOf<String>()
    avoid.forEach { ids.add(it.id) }
    assigned.forEach { ids.add(it.id) }
    picked.forEach { ids.add(it.id) }
    return ids
}

/** 轮流给每段分配名额，每段不超过其格数，直到名额用完或无法再分。 */
private fun quotas(weights: List<Int>, maxCount: Int): List<Int> {
    // Quotas are handed out round-robin; weights [1,3,2] with 4 slots give [1,2,1], so earlier
    // visits receive leftover slots first.
    val out = IntArray(weights.size)
    var remaining = maxCount
    while (remaining > 0) {
        var progress = false
        weights.indices.forEach { i ->
            if (remaining > 0 && out[i] < weights[i]) {
                out[i]++
                remaining--
                progress = true
            }
        }
        // The loop stops once every visit is at its weight, so the sum can fall below maxCount.
        if (!progress) break
    }
    return out.toList()
}

private fun <T> evenSample(items: List<T>, take: Int): List<T> =
    evenSampleIndices(items.size, take).map { items[it] }

/** 在 [0, count) 内均匀取 take 个下标（含首尾）。 */
private fun evenSampleIndices(count: Int, take: Int): List<Int> {
    if (count <= take) return (0 until count).toList()
    if (take <= 1) return if (take == 1) listOf(0) else emptyList()
    // Rounding each multiple of step includes both ends; count 7 and take 3 give indices 0, 3 and
    // 6.
    val step = (count - 1).toDouble() / (take - 1).toDouble()
    return (0 until take).map { i -> kotlin.math.round(i * step).toInt() }.distinct().sorted()
}

private fun medianMillis(photos: List<WishlistCityPosterPhoto>): Long {
    val times = photos.map { it.takenAtMillis }.sorted()
    if (times.isEmpty()) return 0L
    val mid = times.size / 2
    return if (times.size % 2 == 1) {
        // Cells come from groupBy and are never empty, so the 0 fallback above is never reached
        // from diversify; an even count averages the two middle values with integer division.
        times[mid]
    } else {
        (times[mid - 1] + times[mid]) / 2L
    }
}

private fun cellKey(photo: WishlistCityPosterPhoto, precision: Int): String {
    val lat = photo.latitude
    val lng = photo.longitude
    if (lat != null && lng != null) return geohash(lat, lng, precision)
    // A photo without both coordinates gets its own id-based key, so it never shares a cell and
    // never counts as a burst.
    return "id:${photo.id}"
}

// Standard geohash encoding.
private fun geohash(latitude: Double, longitude: Double, precision: Int): String {
    // Standard geohash bits alternate longitude then latitude, each halving the current range, and
    // every 5 bits emit one base32 character.
    val base32 = "0123456789bcdefghjkmnpqrstuvwxyz"
    val lat = latitude.coerceIn(-90.0, 90.0)
    val lng = longitude.coerceIn(-180.0, 180.0)
    var latMin = -90.0
    var latMax = 90.0
    var lngMin = -180.0
    var lngMax = 180.0
    var even = true
    var bit = 0
    var ch = 0
    return buildString {
        while (length < precision) {
            if (even) {
                val mid = (lngMin + lngMax) / 2.0
                // A value exactly at the midpoint falls into the upper half, so 180 longitude
                // encodes as the top cell.
                if (lng >= mid) {
                    ch = ch or (1 shl (4 - bit))
                    lngMin = mid
                } else {
                    lngMax = mid
                }
            } else {
                val mid = (latMin + latMax) / 2.0
                if (lat >= mid) {
                    ch = ch or (1 shl (4 - bit))
                    latMin = mid
                } else {
                    latMax = mid
                }
            }
            even = !even
            bit++
            if (bit == 5) {
                append(base32[ch])
                bit = 0
                ch = 0
            }
        }
    }
}

/**
 * The pending band shows only for regions, not cities, and only when at least one photo is
 * unbound.
 */
fun wishlistShowsPendingBand(isCity: Boolean, unboundCount: Int): Boolean =
    !isCity && unboundCount > 0
