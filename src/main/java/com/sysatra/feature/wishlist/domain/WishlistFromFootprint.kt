/*
 * Pure functions for a footprint picker, computing everything in the calendar of the passed zone.
 * Rows come from city visits clipped to a time window and from photos with no GPS grouped by local
 * day. The ids the user selects are then mapped to per-city collection windows, and the scan turns
 * those windows into geohash clusters plus runs of GPS-less photos. Nothing is shared between
 * calls, but every step should get the same zone so that day starts, day keys and whole-day
 * windows line up. Swipe helpers turn a drag over row frames into the ids it passes.
 */
package com.sysatra.feature.wishlist.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.ceil
import kotlin.math.hypot

// 脚印征集纯逻辑：时间按参数时区换算日历日。

/** 窗口起点默认：近 [lookbackDays] 天窗本地零点。 */
fun wishlistFootprintDefaultStart(
    nowMillis: Long,
    zone: ZoneId = ZoneId.systemDefault(),
    lookbackDays: Int = 30,
): Long {
    // The count includes today: with 30, the start is today minus 29 days, so the window spans 30
    // calendar days; 0 gives tomorrow's midnight.
    val day = localDate(nowMillis, zone).minusDays((lookbackDays - 1).toLong())
    return day.atStart(zone)
}

/** 窗口终点默认：今天本地零点。 */
fun wishlistFootprintDefaultEnd(
    nowMillis: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): Long = localDate(nowMillis, zone).atStart(zone)

/** 起点所在本地日 + 1 月的本地零点。 */
fun wishlistFootprintEndAfterStart(
    startMillis: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): Long = localDate(startMillis, zone).plusMonths(1).atStart(zone)

/** 两端点（顺序不限）-> 较早端点当日零点 .. 较晚端点当日末毫秒。 */
fun wishlistFootprintWindow(
    startMillis: Long,
    endMillis: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): LongRange {
    // The earlier endpoint is taken with minOf, so reversed arguments give the same range.
    val start = localDate(minOf(startMillis, endMillis), zone).atStart(zone)
    // The end is the last millisecond of the later day: the next local midnight minus 1 ms.
    val end = wishlistFootprintEndOfDay(maxOf(startMillis, endMillis), zone)
    // Both ends are inclusive. For example, 10:00 on the 3rd and 08:00 on the 5th give 00:00 on
    // the 3rd to 23:59:59.999 on the 5th, local time.
    return start..end
}

/** 所在本地日的末毫秒（次日零点前 1 毫秒）。 */
fun wishlistFootprintEndOfDay(
    millis: Long,
    zone: ZoneId = ZoneId.systemDefault(),
): Long = localDate(millis, zone).plusDays(1).atStart(zone) - 1L

/** 决定当前态。[awaitingGps] 或 [awaitingPlaces] 为 true 即显示等待坐标；两者均为 null 则静默转圈。 */
fun wishlistFootprintPickPresentation(
    phase: WishlistFootprintPickPhase,
    rowCount: Int,
    hasAnyFootprints: Boolean,
    awaitingPlaces: Boolean?,
    awaitingGps: Boolean? = awaitingPlaces,
    awaitingCities: Boolean? = null,
): WishlistFootprintPickPresentation {
    // A loading phase wins even when rows already exist.
    if (phase == WishlistFootprintPickPhase.Loading) return WishlistFootprintPickPresentation.Loading
    // Any row shows the list, whatever the awaiting flags say.
    if (rowCount > 0) return WishlistFootprintPickPresentation.Rows
    // 未定论（均为 null）-> 静默转圈；定论为 false -> 落回空态
    if (awaitingGps == null && awaitingPlaces == null) return WishlistFootprintPickPresentation.Loading
    // Only a true flag counts as settling. For example, awaitingGps null with awaitingPlaces false
    // passes the null check above and falls to the empty state.
    val settling = (awaitingGps == true) || (awaitingPlaces == true)
    if (!settling) {
        // NoMatch means footprints exist but none passed the filters; NoSegments means there are
        // no footprints at all.
        val kind = if (hasAnyFootprints) WishlistFootprintEmptyKind.NoMatch else WishlistFootprintEmptyKind.NoSegments
        return WishlistFootprintPickPresentation.Empty(kind)
    }
    return WishlistFootprintPickPresentation.Empty(WishlistFootprintEmptyKind.AwaitingGps)
}

// ---- 拍摄地源数据 ----

/**
 * 拍摄地源行：出行行 + 无 GPS 天行，合并后排序。
 */
fun wishlistFootprintSourceRows(
    cities: List<WishlistFootprintCitySource>,
    regions: List<String>,
    window: LongRange?,
    unlocated: List<WishlistFootprintUnlocatedAsset>,
    hiddenRefs: Set<String> = emptySet(),
    overridesByCity: Map<String, List<String>> = emptyMap(),
    provinceNames: (String) -> Set<String> = { emptySet() },
    zone: ZoneId = ZoneId.systemDefault(),
): List<WishlistFootprintSourceRow> {
    // Visit rows carry the region and window filters; the zone is not needed here because visits
    // are clipped in raw millis.
    val visitRows = wishlistFootprintVisitRows(
        cities = cities,
        regions = regions,
        window = window,
        hiddenRefs = hiddenRefs,
        overridesByCity = overridesByCity,
        provinceNames = provinceNames,
    )
    // These come back empty whenever a region is chosen, so a region filter shows visit rows only.
    val unlocatedDays = wishlistFootprintVisibleUnlocatedDays(
        assets = unlocated,
        regions = regions,
        window = window,
        zone = zone,
    )
    // The two lists are merged before sorting, so visits and GPS-less days interleave by their
    // order value.
    val rows: List<WishlistFootprintSourceRow> = visitRows.map { WishlistFootprintSourceRow.Visit(it) } +
        unlocatedDays.map { WishlistFootprintSourceRow.Unlocated(it) }
    // 最近拍优先（orderMillis desc），id asc 平分。
    return rows.sortedWith(
        compareByDescending<WishlistFootprintSourceRow> { it.orderMillis }.thenBy { it.id },
    )
}

// ---- 地点出行行（各城市/省自带自己的出行）----

fun wishlistFootprintVisitRows(
    cities: List<WishlistFootprintCitySource>,
    regions: List<String>,
    window: LongRange?,
    hiddenRefs: Set<String> = emptySet(),
    overridesByCity: Map<String, List<String>> = emptyMap(),
    provinceNames: (String) -> Set<String> = { emptySet() },
): List<WishlistFootprintVisitRow> {
    // Blank entries are dropped, so a list of only spaces behaves like no region filter.
    val trimmedRegions = regions.map { it.trim() }.filter { it.isNotEmpty() }
    // 已选地点各自 -> 省对应城市名单
    val provinceCityByRegion = trimmedRegions.associateWith { provinceNames(it) }
    val rows = mutableListOf<WishlistFootprintVisitRow>()

    for (city in cities) {
        if (city.hiddenByUser) continue
        // With no regions, every city that is not hidden goes on to clipping.
        if (trimmedRegions.isNotEmpty()) {
            val matched = trimmedRegions.any { wishlistFootprintCityMatches(city, it, provinceCityByRegion[it].orEmpty()) }
            if (!matched) continue
        }
        // Each visit is clipped to the window and dropped when it lies fully outside, so a city
        // can lose some of its visits here.
        val clipped = city.visits
            .mapNotNull { v ->
                val range = clip(v, window) ?: return@mapNotNull null
                // The photo count is the visit's full ref list size, even when the time range was
                // clipped; the flag after it is true only when clipping left both ends unchanged.
                WishlistFootprintVisit(
                    v.id,
                    range.first,
                    range.last,
                    v.photoRefs.size,
                    range.first == v.startMillis && range.last == v.endMillis,
                    v.photoRefs,
                    v.representativeRef,
                )
            }
            .sortedBy { it.startMillis }
        // A city with no visit left in the window yields no rows and gets no cover work.
        if (clipped.isEmpty()) continue
        val overrideRefs = overridesByCity[city.cityKey].orEmpty()
        // City covers are drawn only from the clipped visits' photos, so covers outside the window
        // are not used.
        val cityFallback = cityCovers(city, clipped, overrideRefs, hiddenRefs)
        for (v in clipped) {
            rows.add(
                WishlistFootprintVisitRow(
                    city.cityKey,
                    city.cityName,
                    v,
                    visitCovers(v, cityFallback, hiddenRefs),
                ),
            )
        }
    }
    // 全序 orderMillis desc / id asc。
    return rows.sortedWith(compareByDescending<WishlistFootprintVisitRow> { it.orderMillis }.thenBy { it.id })
}

/** 城市归属：本地名含选中名 / 国家名含选中名 / 城市名落在该省的既知城市名集。 */
fun wishlistFootprintCityMatches(
    city: WishlistFootprintCitySource,
    needle: String,
    provinceNames: Set<String>,
): Boolean {
    // Checks run in order: city name, then country, then province membership, and the first hit
    // wins. The name checks ignore case.
    if (city.cityName.contains(needle, ignoreCase = true)) return true
    // The country is read from the first visit only; a city with no visits cannot match by
    // country.
    val countryName = city.visits.firstOrNull()?.countryName
    if (!countryName.isNullOrBlank() && countryName.contains(needle, ignoreCase = true)) return true
    // The province set is compared to the normalized city name, not to the needle.
    return provinceNames.contains(normalizeCityName(city.cityName))
}

// ---- 无 GPS 天行 ----

/** 无 GPS 天行：选了地点时不出（无地点可归）。 */
fun wishlistFootprintVisibleUnlocatedDays(
    assets: List<WishlistFootprintUnlocatedAsset>,
    regions: List<String>,
    window: LongRange?,
    zone: ZoneId = ZoneId.systemDefault(),
): List<WishlistFootprintUnlocatedDay> {
    // Uses isNotBlank, the same test as the trimming in the visit filter, so both sides agree on
    // whether a region is chosen.
    if (regions.any { it.isNotBlank() }) return emptyList()
    val days = wishlistFootprintUnlocatedDays(assets, zone)
    // With no window every day is kept. Otherwise a day is kept only if its midnight falls in the
    // window, so with a window starting at noon that day's photos are dropped.
    val range = window ?: return days
    // 按日起点是否落在窗内筛选。
    return days.filter { range.contains(it.dayStartMillis) }
}

/** 无 GPS 照片按本地日分组 -> 每天一行。按日序。 */
fun wishlistFootprintUnlocatedDays(
    assets: List<WishlistFootprintUnlocatedAsset>,
    zone: ZoneId = ZoneId.systemDefault(),
): List<WishlistFootprintUnlocatedDay> {
    // Each asset is keyed by its local midnight, so photos taken at 00:30 and 23:30 on one date
    // share a row.
    if (assets.isEmpty()) return emptyList()
    // 按本地日分组：LinkedHashMap 保首见日序，组内按拍摄时刻、id 排序。
    val groups = LinkedHashMap<Long, MutableList<WishlistFootprintUnlocatedAsset>>()
    for (a in assets) {
        val day = localDate(a.takenAtMillis, zone).atStart(zone)
        groups.getOrPut(day) { mutableListOf() }.add(a)
    }
    return groups
        .map { (day, list) ->
            val ordered = list.sortedWith(compareBy({ it.takenAtMillis }, { it.id }))
            WishlistFootprintUnlocatedDay(
                "unlocated:${wishlistFootprintDayKey(day, zone)}",
                day,
                ordered.first().takenAtMillis,
                ordered.map { WishlistFootprintMedia(it.id, it.isVideo, it.durationSeconds) },
            )
        }
        .sortedWith(compareBy({ it.dayStartMillis }, { it.id }))
}

// ---- 选中映射 + 扫描扇出 ----

/** 选中映射：出行行 -> 按城市分组的收集窗；无 GPS 天行 -> 整天窗。 */
fun wishlistFootprintSelections(
    rows: List<WishlistFootprintSourceRow>,
    selected: Set<String>,
    unknownPlaceName: String,
    zone: ZoneId = ZoneId.systemDefault(),
): List<WishlistFootprintSelection> {
    // Rows are scanned in list order, so the order of the groups follows the row order; selected
    // ids with no matching row are ignored.
    val selectedRows = rows.filter { selected.contains(it.id) }
    val cityOrder = mutableListOf<String>()
    val cityWindows = mutableMapOf<String, MutableList<LongRange>>()
    val cityNames = mutableMapOf<String, String>()
    val unlocated = mutableListOf<WishlistFootprintSelection>()
    for (row in selectedRows) {
        when (row) {
            is WishlistFootprintSourceRow.Visit -> {
                val r = row.row
                // The first selected row of a city opens its group. Later rows of the same city
                // only append windows, so one city yields one selection with possibly several,
                // even overlapping, windows.
                if (cityWindows[r.cityKey] == null) {
                    cityOrder.add(r.cityKey)
                    cityNames[r.cityKey] = r.cityName
                    cityWindows[r.cityKey] = mutableListOf()
                }
                cityWindows.getValue(r.cityKey).add(r.visit.startMillis..r.visit.endMillis)
            }
            is WishlistFootprintSourceRow.Unlocated -> {
                // 无 GPS 天整天窗。
                unlocated.add(
                    WishlistFootprintSelection(
                        cityKey = row.day.id,
                        cityName = unknownPlaceName,
                        windows = listOf(wishlistFootprintDayWindow(row.day.dayStartMillis, zone)),
                    ),
                )
            }
        }
    }
    val cityGroups = cityOrder.map {
        WishlistFootprintSelection(it, cityNames[it] ?: it, cityWindows[it] ?: emptyList())
    }
    // 出行组在前、无 GPS 天组在后。
    return cityGroups + unlocated
}

/**
 * 扫描：选中窗内的含位照片按 geohash 7 位聚落段；无 GPS 照片按选中覆盖的本地日筛出，
 * 再以各段首拍时刻切成行。两者都空 -> NoGps。
 */
fun wishlistFootprintScan(
    selections: List<WishlistFootprintSelection>,
    stills: List<WishlistGpsStill>,
    unlocated: List<WishlistFootprintUnlocatedAsset>,
    zone: ZoneId = ZoneId.systemDefault(),
): WishlistFootprintScanOutcome {
    // GPS photos are claimed by the first selection whose window holds them, then grouped into
    // geohash cells.
    val bound = wishlistFootprintClaimedGps(selections, stills)
    val segments = wishlistFootprintClusters(bound)

    // 无 GPS 照片按选中窗覆盖的整天筛选。
    val dayCovered = selections.map { it.copy(windows = wishlistFootprintCoveringDays(it.windows, zone)) }
    val windowed = unlocated.filter { a ->
        dayCovered.any { sel -> sel.windows.any { w -> a.takenAtMillis in w } }
    }
    // The clusters' first-shot times become cut points, so GPS-less photos are split wherever a
    // located place begins.
    val firstGps = segments.map { it.firstTakenAtMillis }
    val rows = wishlistFootprintUnlocatedRuns(windowed, firstGps, zone)

    // NoGps is returned only when both the clusters and the GPS-less runs are empty.
    return if (segments.isEmpty() && rows.isEmpty()) {
        WishlistFootprintScanOutcome.NoGps
    } else {
        WishlistFootprintScanOutcome.Ready(segments, rows)
    }
}

/**
 * 取落在任一选中窗内的含位照片，归到第一个命中的选中组。
 * 输出按拍摄时刻升序、id asc 平手。
 */
fun wishlistFootprintClaimedGps(
    selections: List<WishlistFootprintSelection>,
    stills: List<WishlistGpsStill>,
): List<WishlistFootprintGpsAsset> {
    if (selections.isEmpty()) return emptyList()
    val out = mutableListOf<WishlistFootprintGpsAsset>()
    for (a in stills) {
        // Visit groups come before GPS-less day groups, so where windows overlap a photo goes to
        // the earlier city selection.
        val owner = selections.firstOrNull { sel -> sel.windows.any { w -> a.takenAtMillis in w } }
        val matched = owner?.let {
            // The duration is converted from milliseconds to seconds as a Double, so 2500 becomes
            // 2.5.
            WishlistFootprintGpsAsset(
                id = a.id,
                takenAtMillis = a.takenAtMillis,
                latitude = a.latitude,
                longitude = a.longitude,
                isVideo = a.isVideo,
                durationSeconds = a.durationMs / 1000.0,
                cityKey = it.cityKey,
                cityName = it.cityName,
            )
        }
        if (matched != null) out.add(matched)
    }
    // Sorting by time with id as a tie-break gives a stable order even when stills arrive
    // unsorted.
    return out.sortedWith(compareBy({ it.takenAtMillis }, { it.id }))
}

/**
 * GPS 聚落段：按 geohash 第 7 位归格（~150m），始终折叠聚合（不按密度拆）。
 * 序按首拍时刻升序、id asc 平手。
 */
fun wishlistFootprintClusters(assets: List<WishlistFootprintGpsAsset>): List<WishlistFootprintCluster> {
    if (assets.isEmpty()) return emptyList()
    // 按格（首见序）分组
    val groups = LinkedHashMap<String, MutableList<WishlistFootprintGpsAsset>>()
    for (a in assets) {
        // Grouping is by cell only, so the same spot photographed days apart folds into one
        // cluster.
        val cell = encodeGeohash(a.latitude, a.longitude, 7)
        groups.getOrPut(cell) { mutableListOf() }.add(a)
    }
    val segs = groups.mapNotNull { (geohash, list) ->
        if (list.isEmpty()) return@mapNotNull null
        // The cluster's time, city key and name all come from its earliest photo.
        val ordered = list.sortedWith(compareBy({ it.takenAtMillis }, { it.id }))
        // The coordinates are the center of the cell, not the mean of the photos in it.
        val (lat, lon) = decodeGeohashCenter(geohash)
        WishlistFootprintCluster(
            geohash,
            lat,
            lon,
            ordered.first().takenAtMillis,
            ordered.map { WishlistFootprintMedia(it.id, it.isVideo, it.durationSeconds) },
            ordered.first().cityKey,
            ordered.first().cityName,
        )
    }
    // Clusters are ordered by their first shot, so the cut points built from them arrive already
    // ascending.
    return segs.sortedWith(compareBy({ it.firstTakenAtMillis }, { it.id }))
}

/**
 * 无 GPS 照片分行：按拍摄升序，每越过一个 [stationTimes] 时刻即切出一行；
 * 行 id 取首张 id，日起点取首张所在本地日。
 */
fun wishlistFootprintUnlocatedRuns(
    assets: List<WishlistFootprintUnlocatedAsset>,
    stationTimes: List<Long>,
    zone: ZoneId = ZoneId.systemDefault(),
): List<WishlistFootprintUnlocatedDay> {
    if (assets.isEmpty()) return emptyList()
    // Sorting first lets the single pointer walk the cut points in step with the photos.
    val ordered = assets.sortedWith(compareBy({ it.takenAtMillis }, { it.id }))
    val stations = stationTimes.sorted()

    // The rows list and the pending list are reused; flush appends pending to rows and then
    // empties it.
    var rows = mutableListOf<WishlistFootprintUnlocatedDay>()
    var pending = mutableListOf<WishlistFootprintUnlocatedAsset>()

    fun flush() {
        if (pending.isEmpty()) return
        val members = pending.sortedWith(compareBy({ it.takenAtMillis }, { it.id }))
        val day = localDate(members.first().takenAtMillis, zone).atStart(zone)
        rows.add(
            WishlistFootprintUnlocatedDay(
                "unlocated:${members.first().id}",
                day,
                members.first().takenAtMillis,
                members.map { WishlistFootprintMedia(it.id, it.isVideo, it.durationSeconds) },
            ),
        )
        pending.clear()
    }

    // Example: with cut points 10 and 20 and photos at 5, 12, 15 and 25, the rows are [5], [12,
    // 15] and [25].
    var next = 0
    for (a in ordered) {
        // 越过的每个时刻都切断当前行
        while (next < stations.size && stations[next] <= a.takenAtMillis) {
            // Several cut points between two photos cut only once, because flush is skipped while
            // pending is empty. A cut point equal to a photo's time puts that photo at the start
            // of the new row.
            if (pending.isNotEmpty()) flush()
            next++
        }
        pending.add(a)
    }
    // This final flush emits the run still open after the last photo.
    flush()

    // Run ids use the first photo's id, unlike the date-based ids of the GPS-less day rows.
    return rows
}

// ---- 滑动多选 ----

/** 起点行已选 -> 滑动取消选择，否则滑动选择。 */
fun wishlistFootprintSwipeIntent(originSelected: Boolean): WishlistFootprintSwipeIntent =
    if (originSelected) WishlistFootprintSwipeIntent.Deselecting else WishlistFootprintSwipeIntent.Selecting

/** 按意图把行加入/移出选中集，返回选中集是否改变。 */
fun wishlistFootprintSwipeApply(
    rowId: String,
    intent: WishlistFootprintSwipeIntent,
    selected: MutableSet<String>,
): Boolean = when (intent) {
    // A Set's add and remove return false when nothing changed, such as selecting a row that is
    // already selected.
    WishlistFootprintSwipeIntent.Selecting -> selected.add(rowId)
    WishlistFootprintSwipeIntent.Deselecting -> selected.remove(rowId)
}

// ---- 滑动命中 ----

/**
 * 逐行判中：点 (x,y) 落入哪幅行屏框即该行；落入多框取 top 最小者。无中行 -> null。
 */
fun wishlistFootprintSwipeRow(
    x: Float,
    y: Float,
    frames: Map<String, WishlistFootprintRowFrame>,
): String? {
    val hit = frames
        .filter { (_, f) -> f.contains(x, y) }
    // For overlapping frames the smallest top wins, and on equal tops minByOrNull keeps the first
    // in map order.
    return hit.minByOrNull { it.value.top }?.key
}

/**
 * 沿起点到终点的直线按 [sampleStep] 取样，返回依次经过的行（去重，按经过顺序）。
 */
fun wishlistFootprintSwipeRows(
    startX: Float,
    startY: Float,
    endX: Float,
    endY: Float,
    frames: Map<String, WishlistFootprintRowFrame>,
    sampleStep: Float = 8f,
): List<String> {
    if (frames.isEmpty()) return emptyList()
    val dx = endX - startX
    val dy = endY - startY
    // Example: a 20 px drag with step 8 gives ceil(2.5) = 3 intervals, so 4 points are sampled at
    // t = 0, 1/3, 2/3 and 1.
    val len = hypot(dx, dy)
    // At least one interval is used, so a zero-length drag samples the start point twice and still
    // returns its row.
    val total = maxOf(1, ceil(len / sampleStep).toInt())
    val ordered = mutableListOf<String>()
    val seen = mutableSetOf<String>()
    for (i in 0..total) {
        val t = i.toFloat() / total
        // Points in gaps between rows hit nothing and are skipped.
        val p = wishlistFootprintSwipeRow(startX + dx * t, startY + dy * t, frames) ?: continue
        // The seen set keeps only the first pass over a row, so returning over a row does not
        // repeat it.
        if (seen.add(p)) ordered.add(p)
    }
    return ordered
}

/** 卡缩略图条：前 4 张。 */
fun wishlistFootprintVisibleThumbs(refs: List<String>): List<String> = refs.take(4)

// ---- 内部 ----

/**
 * 出行时段裁到窗口：无窗口原样返回；不相交返回 null。
 */
private fun clip(v: WishlistFootprintVisitSource, window: LongRange?): LongRange? {
    // Both ranges are inclusive. For example, visit 5..15 with window 10..20 gives 10..15, and
    // visit 0..5 gives null.
    val window = window ?: return v.startMillis..v.endMillis
    val start = maxOf(v.startMillis, window.first)
    val end = minOf(v.endMillis, window.last)
    return if (start <= end) start..end else null
}

/**
 * 城市封面：手选封面（无则城市代表图）与窗内照片的交集，去隐藏，最多 6 张；
 * 交集为空 -> 各次出行代表图去空、去隐藏、去重，最多 6 张。
 */
private fun cityCovers(
    city: WishlistFootprintCitySource,
    visits: List<WishlistFootprintVisit>,
    userCoverOverrides: List<String>,
    hiddenRefs: Set<String>,
): List<String> {
    val window = visits.flatMap { it.photoRefs }.toSet()
    // Manual overrides replace the city's representative refs entirely rather than being merged
    // with them.
    val manual = userCoverOverrides.ifEmpty { city.representativeRefs }
    // An override outside the clipped visits' photos is dropped, which can push the city onto the
    // fallback below.
    val overlap = manual.filter { it in window && it !in hiddenRefs }
    if (overlap.isNotEmpty()) return overlap.take(6)
    // The fallback skips visits with an empty representative ref.
    val fallback = visits.map { it.representativeRef }.filter { it.isNotEmpty() && it !in hiddenRefs }.distinct()
    return fallback.take(6)
}

/**
 * 每次出行封面：城市封面中属于本次的 -> 本次代表图 -> 本次其余照片；去空、去隐藏、去重，最多 6 张。
 */
private fun visitCovers(
    visit: WishlistFootprintVisit,
    cityFallback: List<String>,
    hiddenRefs: Set<String>,
): List<String> {
    val own = visit.photoRefs.toSet()
    // mutableSetOf keeps insertion order, so the priority order above survives into take(6).
    val ordered = mutableSetOf<String>()
    cityFallback.filter { it in own }.forEach { add(it, hiddenRefs, ordered) }
    add(visit.representativeRef, hiddenRefs, ordered)
    visit.photoRefs.forEach { add(it, hiddenRefs, ordered) }
    return ordered.take(6)
}

private fun add(ref: String, hiddenRefs: Set<String>, ordered: MutableSet<String>) {
    // Shared by every cover step, so empty, hidden and duplicate refs are dropped no matter which
    // source added them.
    if (ref.isEmpty() || ref in hiddenRefs || ref in ordered) return
    ordered += ref
}

/** 选中窗 -> 覆盖的各本地日整天窗（去重、升序）；反向窗跳过。 */
private fun wishlistFootprintCoveringDays(windows: List<LongRange>, zone: ZoneId): List<LongRange> {
    val days = mutableSetOf<Long>()
    for (w in windows) {
        // A reversed window is skipped instead of being swapped.
        if (w.last < w.first) continue
        var day = localDate(w.first, zone)
        val endDay = localDate(w.last, zone)
        // The end day is included, so a window from 23:00 on the 3rd to 01:00 on the 4th covers
        // two days.
        while (!day.isAfter(endDay)) {
            days += day.atStart(zone)
            day = day.plusDays(1)
        }
    }
    // The set removes days shared by overlapping windows before they are sorted.
    return days.sorted().map { wishlistFootprintDayWindow(it, zone) }
}

/** 整天窗 = 日起点 .. 当日末毫秒。 */
private fun wishlistFootprintDayWindow(dayStartMillis: Long, zone: ZoneId): LongRange {
    // The window runs from the day start to that day's last millisecond, matching the end used in
    // wishlistFootprintWindow.
    val end = wishlistFootprintEndOfDay(dayStartMillis, zone)
    return dayStartMillis..end
}

/** 无 GPS 天行 id 稳键 = 本地日（YYYY-MM-DD）。 */
private fun wishlistFootprintDayKey(dayStartMillis: Long, zone: ZoneId): String {
    val d = localDate(dayStartMillis, zone)
    // The key holds only the date, so two zones can give different keys for the same instant.
    return "%04d-%02d-%02d".format(d.year, d.monthValue, d.dayOfMonth)
}

/** 毫秒 -> 参数时区日历日。 */
private fun localDate(millis: Long, zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

/**
 * atStartOfDay(zone) picks the first valid instant of the day, so dates whose midnight is skipped
 * by a daylight-saving change still get a start.
 */
private fun LocalDate.atStart(zone: ZoneId): Long = atStartOfDay(zone).toInstant().toEpochMilli()
