/*
 * Pure functions that turn wishlist places into what the detail screen shows: region chips and
 * their options, status chips, search matches, export rows, a tiered display order, and near and
 * far buckets by distance. A place whose kind is "collection" holds points from several POIs;
 * wishlistCollectionMembers groups them into members, and the distance, search and export
 * functions all reuse that grouping. None of the functions keep state. The pinned-order helpers
 * take an earlier list and match it against the live list by id.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistDetailDto
import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistPlacePointDto
import kotlin.math.roundToInt

/**
 * Default radius for wishlistNearbyBuckets, in meters (500 km).
 */
const val WISHLIST_NEARBY_RADIUS_METERS = 500_000.0

/**
 * Checked against an uppercased code, so "cn" and "CN" both count as domestic.
 */
private val DomesticCountryCodes = setOf("CN", "HK", "MO", "TW")

/** 合成标识：容器 id + 成员 id。 */
fun wishlistMemberPlaceId(containerId: String, memberPoiId: String): String = "$containerId#$memberPoiId"

/**
 * 把合集里的一个成员渲染成一条 kind=place 的虚拟地点。
 * id 由容器 id + 成员 id 合成；地区字段取成员的首个点，排序沿用容器。
 */
fun wishlistMemberAsPlace(container: WishlistPlaceDto, member: WishlistCollectionMember): WishlistPlaceDto {
    // When the member has no points, head is null and every region field becomes an empty string.
    val head = member.points.firstOrNull()
    return WishlistPlaceDto(
        id = wishlistMemberPlaceId(container.id, member.poiId),
        poiId = member.poiId,
        displayName = member.name,
        category = container.category,
        country = head?.country.orEmpty(),
        countryCode = head?.countryCode.orEmpty(),
        province = head?.province.orEmpty(),
        city = head?.city.orEmpty(),
        provinceEnglish = head?.provinceEnglish.orEmpty(),
        cityEnglish = head?.cityEnglish.orEmpty(),
        sortOrder = container.sortOrder,
        points = member.points,
        kind = "place",
    )
}

/** 合集成员列表：按 poiId 分组（跳过空 poiId），保持首次出现的顺序。 */
fun wishlistCollectionMembers(place: WishlistPlaceDto): List<WishlistCollectionMember> {
    // Only collections have members, so for any other kind the callers that iterate members do
    // nothing.
    if (place.kind != "collection") return emptyList()
    // A LinkedHashMap keeps the first-seen order of poiIds, and each list keeps its points in
    // input order. Example: points with poiIds A, B, A give member A with two points, then member
    // B.
    val byPoi = linkedMapOf<String, MutableList<WishlistPlacePointDto>>()
    place.points.forEach { point ->
        if (point.poiId.isNotBlank()) {
            byPoi.getOrPut(point.poiId) { mutableListOf() }.add(point)
        }
    }
    // Each list got at least one point when it was created, so first() cannot fail; the member
    // name is the label of its first point.
    return byPoi.map { (poiId, points) ->
        WishlistCollectionMember(poiId = poiId, name = points.first().label, points = points)
    }
}

/**
 * 单地点地区 chip 的展示值；省/市文案随中英切换。
 * 国内（含港澳台）市级范围优先市再省，否则优先省再市，最后退回国家；国外优先国家，再省、市。
 */
fun wishlistRegionFacet(
    countryCode: String,
    country: String,
    province: String,
    city: String,
    provinceEnglish: String,
    cityEnglish: String,
    cityScope: Boolean,
    useEnglish: Boolean,
): String? {
    // placeSegment returns the trimmed English text only when useEnglish is set and that text is
    // non-blank; otherwise it returns the trimmed primary text, or null.
    val p = placeSegment(province, provinceEnglish, useEnglish)
    val c = placeSegment(city, cityEnglish, useEnglish)
    val n = country.trim().ifBlank { null }
    // Example, domestic with city "Hangzhou" and province "Zhejiang": cityScope gives "Hangzhou",
    // otherwise "Zhejiang". If both are blank, the country name is used.
    return if (countryCode.uppercase() in DomesticCountryCodes) {
        val chain = if (cityScope) listOf(c, p) else listOf(p, c)
        (chain + n).firstOrNull { !it.isNullOrBlank() }
    } else {
        // Abroad the country comes first and has no English variant, so it shows even when
        // useEnglish is set. Returns null when all three are blank.
        listOf(n, p, c).firstOrNull { !it.isNullOrBlank() }
    }
}

/**
 * A single place yields at most one chip. A collection yields one chip per distinct member region,
 * never at city level.
 */
fun wishlistPlaceFacets(place: WishlistPlaceDto, useEnglish: Boolean): List<String> {
    if (place.kind != "collection") {
        return listOfNotNull(
            wishlistRegionFacet(
                countryCode = place.countryCode,
                country = place.country,
                province = place.province,
                city = place.city,
                provinceEnglish = place.provinceEnglish,
                cityEnglish = place.cityEnglish,
                cityScope = place.scope == "city",
                useEnglish = useEnglish,
            ),
        )
    }
    // When any member region is abroad, province is dropped for every member, so each chip falls
    // back to its country name.
    val coarse = wishlistCoarsensCollectionRegion(place)
    return place.memberRegions
        .mapNotNull { region ->
            wishlistRegionFacet(
                countryCode = region.countryCode,
                country = region.country,
                province = if (coarse) "" else region.province,
                city = "",
                provinceEnglish = if (coarse) "" else region.provinceEnglish,
                cityEnglish = "",
                cityScope = false,
                useEnglish = useEnglish,
            )
        }
        .distinct()
}

/**
 * Blank codes do not count as foreign, so members with no country code never trigger coarsening.
 */
private fun wishlistCoarsensCollectionRegion(place: WishlistPlaceDto): Boolean =
    place.memberRegions.any { it.countryCode.isNotBlank() && it.countryCode.uppercase() !in DomesticCountryCodes }

/**
 * Collection rows are expanded into one row per member. Their region is tested with the same
 * arguments wishlistPlaceFacets uses for collections, so a selected chip value compares like for
 * like. A blank region keeps every member.
 */
fun wishlistFilteredExportPlaces(
    filteredRows: List<WishlistPlaceDto>,
    region: String,
    query: String,
    useEnglish: Boolean,
): List<WishlistPlaceDto> = filteredRows.flatMap { place ->
    if (place.kind != "collection") {
        listOf(place)
    } else {
        val coarse = wishlistCoarsensCollectionRegion(place)
        val memberPlaces = wishlistCollectionMembers(place)
            .map { wishlistMemberAsPlace(place, it) }
            .filter { member ->
                region.isBlank() || region == wishlistRegionFacet(
                    countryCode = member.countryCode,
                    country = member.country,
                    province = if (coarse) "" else member.province,
                    city = "",
                    provinceEnglish = if (coarse) "" else member.provinceEnglish,
                    cityEnglish = "",
                    cityScope = false,
                    useEnglish = useEnglish,
                )
            }
            .let { inRegion ->
                val matchedNames = wishlistSearchMemberNames(place, query).toSet()
                val matchedMembers = inRegion.filter { it.displayName in matchedNames }
                when {
                    // With a blank query no names match, and wishlistPlaceMatchesQuery returns
                    // true, so every member in the region is kept.
                    matchedMembers.isNotEmpty() -> matchedMembers
                    // 成员名未命中时按合集本身（不含成员）匹配查询：命中则保留全部成员。
                    wishlistPlaceMatchesQuery(place.copy(points = emptyList()), query) -> inRegion
                    else -> emptyList()
                }
            }
        // Because this is inside flatMap, one collection can contribute zero, one or many rows.
        memberPlaces
    }
}

/**
 * Counts how many places produce each chip; within one collection, distinct means a chip is
 * counted once.
 */
fun wishlistRegionOptions(places: List<WishlistPlaceDto>, useEnglish: Boolean): List<String> {
    val counts = linkedMapOf<String, Int>()
    places.forEach { place ->
        wishlistPlaceFacets(place, useEnglish).forEach { region ->
            counts[region] = (counts[region] ?: 0) + 1
        }
    }
    // Sorted by count descending, then alphabetically. Example: Zhejiang 3, Japan 1, Beijing 1
    // gives Zhejiang, Beijing, Japan.
    return counts.entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { it.key }
}

/** 状态 chip 的展示：未就绪只露全部；就绪后计数均为 0 时不显示，否则全部加上计数大于 0 的档位。 */
fun wishlistVisibleStatusFilters(visitsReady: Boolean, visitedCount: Int, possiblyCount: Int): List<WishlistStatusFilter> =
    if (!visitsReady) {
        listOf(WishlistStatusFilter.All)
    } else if (visitedCount > 0 || possiblyCount > 0) {
        buildList {
            add(WishlistStatusFilter.All)
            if (visitedCount > 0) add(WishlistStatusFilter.Visited)
            if (possiblyCount > 0) add(WishlistStatusFilter.Possibly)
        }
    } else {
        // An empty list hides the chip row. wishlistResolveStatus then turns any selection, All
        // included, into All.
        emptyList()
    }

/** 状态筛选的有效档位：当前档不可见时退回全部。 */
fun wishlistResolveStatus(
    selected: WishlistStatusFilter,
    visitsReady: Boolean,
    visitedCount: Int,
    possiblyCount: Int,
): WishlistStatusFilter =
    if (selected in wishlistVisibleStatusFilters(visitsReady, visitedCount, possiblyCount)) {
        selected
    } else {
        WishlistStatusFilter.All
    }

/** 按钉住的旧顺序排列最新地点：已消失的剔除，新增的追加在末尾。 */
fun wishlistPlacesKeepingPinnedOrder(
    pinned: List<WishlistPlaceDto>,
    live: List<WishlistPlaceDto>,
): List<WishlistPlaceDto> {
    // Example: pinned [A, B, C] and live [C, D, A] give [A, C, D].
    if (live.isEmpty()) return emptyList()
    if (pinned.isEmpty()) return live
    val byId = HashMap<String, WishlistPlaceDto>(live.size)
    // If live holds the same id twice, the later item wins in byId; seen still lets only one of
    // them into the result.
    live.forEach { byId[it.id] = it }
    val seen = HashSet<String>(live.size)
    val ordered = ArrayList<WishlistPlaceDto>(live.size)
    pinned.forEach { old ->
        val current = byId[old.id]
        // seen stops an id that appears twice in pinned from being added twice.
        if (current != null && seen.add(current.id)) ordered.add(current)
    }
    live.forEach { if (seen.add(it.id)) ordered.add(it) }
    return ordered
}

/**
 * 用最新地点列表刷新分组：附近/远方保持原顺序，内容变化的换成新引用，已消失的剔除，
 * 新增的追加到远方末尾。
 */
fun WishlistNearbyBuckets.refreshingPinnedPlaces(live: List<WishlistPlaceDto>): WishlistNearbyBuckets {
    // Example: nearby [A], farther [B], live [B', C] give nearby [] and farther [B', C]. New
    // places go to farther whatever their distance, and kept entries keep their old meters.
    if (live.isEmpty()) return WishlistNearbyBuckets(emptyList(), emptyList())
    val byId = live.associateBy { it.id }
    val seen = HashSet<String>(live.size)
    val refreshed = nearby.mapNotNull { entry ->
        val current = byId[entry.place.id]?.takeIf { seen.add(it.id) } ?: return@mapNotNull null
        // An unchanged place keeps its existing entry object; a changed one gets a copy holding
        // the new place.
        if (current == entry.place) entry else entry.copy(place = current)
    }
    val refreshedFarther = farther.mapNotNull { place ->
        byId[place.id]?.takeIf { seen.add(it.id) }
    }
    // seen already holds every id placed in either bucket, so only new ids reach restored.
    val restored = live.filter { seen.add(it.id) }
    return WishlistNearbyBuckets(refreshed, refreshedFarther + restored)
}

/** 详情中尚无该地点时追加并将计数加一；id 为空或已存在则原样返回。 */
fun WishlistDetailDto.includingPlace(place: WishlistPlaceDto): WishlistDetailDto {
    if (place.id.isBlank()) return this
    // Duplicate check is by id only, so a changed place with an existing id is not replaced.
    if (places.any { it.id == place.id }) return this
    return copy(placeCount = placeCount + 1, places = places + place)
}

/** 非路线模式下按展示档位排序，同档内再按档内规则，最后保持原顺序。 */
fun wishlistPlaceDisplayOrder(
    places: List<WishlistPlaceDto>,
    visits: Map<String, WishlistPlaceVisit>,
    routeEnabled: Boolean,
): List<WishlistPlaceDto> {
    // Route mode keeps the given order, and so do lists with fewer than two items.
    if (routeEnabled || places.size < 2) return places
    // withIndex keeps each original position as the final tie-breaker, so places that compare
    // equal keep their input order.
    return places.withIndex()
        .sortedWith { left, right ->
            val leftVisit = visits[left.value.id]
            val rightVisit = visits[right.value.id]
            val leftTier = wishlistPlaceDisplayTier(left.value, leftVisit)
            val rightTier = wishlistPlaceDisplayTier(right.value, rightVisit)
            // Tiers are ordered by the ordinal of WishlistDisplayTier, so the order of its
            // constants decides which group comes first.
            if (leftTier != rightTier) return@sortedWith leftTier.ordinal.compareTo(rightTier.ordinal)
            val byTier = wishlistPlaceTierCompare(leftTier, left.value, leftVisit, right.value, rightVisit)
            if (byTier != 0) byTier else left.index.compareTo(right.index)
        }
        .map { it.value }
}

private fun wishlistPlaceDisplayTier(
    place: WishlistPlaceDto,
    visit: WishlistPlaceVisit?,
): WishlistDisplayTier {
    val collection = visit?.collectionProgress
    return if (place.kind == "collection") {
        // 合集按成员进度计数判定档位；无进度时落 Rest。
        when {
            // A collection with no progress data falls into Rest, even when other visit fields are
            // set.
            collection == null -> WishlistDisplayTier.Rest
            collection.visited > 0 -> WishlistDisplayTier.PhotoBound
            collection.possibly > 0 -> WishlistDisplayTier.PossiblyVisited
            collection.marked > 0 -> WishlistDisplayTier.ManualMarked
            else -> WishlistDisplayTier.Rest
        }
    } else {
        when {
            // Photo evidence outranks possible-visit evidence, so a visited place with evidence is
            // still PhotoBound.
            visit?.visited == true || visit?.signal == WishlistVisitSignal.PhotoEvidence ->
                WishlistDisplayTier.PhotoBound
            visit?.evidence?.isNotEmpty() == true -> WishlistDisplayTier.PossiblyVisited
            visit?.signal == WishlistVisitSignal.Manual -> WishlistDisplayTier.ManualMarked
            else -> WishlistDisplayTier.Rest
        }
    }
}

// 同档内的次序比较；返回 0 时由调用方按原顺序决定。
private fun wishlistPlaceTierCompare(
    tier: WishlistDisplayTier,
    left: WishlistPlaceDto,
    leftVisit: WishlistPlaceVisit?,
    right: WishlistPlaceDto,
    rightVisit: WishlistPlaceVisit?,
): Int {
    // 可能去过档：钉住的排前。
    if (tier == WishlistDisplayTier.PossiblyVisited) {
        val leftPinned = wishlistPlacePinnedInTier(left, leftVisit)
        val rightPinned = wishlistPlacePinnedInTier(right, rightVisit)
        // A pinned place comes before an unpinned one before times are compared.
        if (leftPinned != rightPinned) return if (leftPinned) -1 else 1
    }
    // 照片签收档与可能去过档：按时间倒序，无时间的排后。
    if (tier == WishlistDisplayTier.PhotoBound || tier == WishlistDisplayTier.PossiblyVisited) {
        val leftTime = wishlistPlaceSortTime(tier, left, leftVisit)
        val rightTime = wishlistPlaceSortTime(tier, right, rightVisit)
        when {
            // Newer times come first. Example: left 200 and right 100 return a negative value, so
            // left sorts first.
            leftTime != null && rightTime != null && leftTime != rightTime -> return rightTime.compareTo(leftTime)
            // A place with no time goes after one that has a time. Collections never have a time,
            // so they trail timed places in the same tier.
            leftTime == null && rightTime != null -> return 1
            leftTime != null && rightTime == null -> return -1
        }
    }
    return 0
}

private fun wishlistPlacePinnedInTier(place: WishlistPlaceDto, visit: WishlistPlaceVisit?): Boolean {
    // 合集：有手动标记的成员即钉住。
    if (place.kind == "collection") {
        return (visit?.collectionProgress?.marked ?: 0) > 0
    }
    // 地点：手动标记且有证据时钉住。
    return visit != null && visit.signal == WishlistVisitSignal.Manual &&
        visit.evidence.isNotEmpty()
}

private fun wishlistPlaceSortTime(
    tier: WishlistDisplayTier,
    place: WishlistPlaceDto,
    visit: WishlistPlaceVisit?,
): Long? {
    if (place.kind == "collection" || visit == null) return null
    return when (tier) {
        // Zero or missing visit days count as no time.
        WishlistDisplayTier.PhotoBound -> visit.visitDayMillis?.takeIf { it > 0 }
        // Uses the earliest positive photo time. Example: times [0, 500, 300] give 300; all zero
        // gives null.
        WishlistDisplayTier.PossiblyVisited -> visit.evidence.map { it.takenAtMillis }.filter { it > 0L }.minOrNull()
        WishlistDisplayTier.ManualMarked, WishlistDisplayTier.Rest -> null
    }
}

/**
 * 按最短距离把地点分为附近区与远方区：
 * - 最短距离 ≤ [radiusMeters] 的进附近区，按距离、再按原顺序排列；
 * - 其余（含距离未知的）按原顺序进远方区。
 */
fun wishlistNearbyBuckets(
    places: List<WishlistPlaceDto>,
    latitude: Double,
    longitude: Double,
    radiusMeters: Double = WISHLIST_NEARBY_RADIUS_METERS,
): WishlistNearbyBuckets {
    // Each Triple keeps the original index so that equal distances keep their input order.
    val near = ArrayList<Triple<Int, WishlistPlaceDto, Double>>()
    val far = ArrayList<WishlistPlaceDto>()
    places.forEachIndexed { index, place ->
        val meters = wishlistShortestMeters(place, latitude, longitude)
        // A place with no distance never counts as near.
        if (meters != null && meters <= radiusMeters) {
            near.add(Triple(index, place, meters))
        } else {
            far.add(place)
        }
    }
    // Sorted by meters, then by original index.
    near.sortWith(compareBy({ it.third }, { it.first }))
    return WishlistNearbyBuckets(near.map { (_, place, meters) -> WishlistNearbyPlace(place, meters) }, far)
}

/** 到地点各点的最短距离（米）；无点时为 null。 */
fun wishlistShortestMeters(place: WishlistPlaceDto, latitude: Double, longitude: Double): Double? {
    // For collections only grouped members count, so points with a blank poiId are left out of the
    // distance; plain places use all their points.
    val located = if (place.kind == "collection") {
        wishlistCollectionMembers(place).flatMap { member -> member.points }
    } else {
        place.points
    }
    if (located.isEmpty()) return null
    return located.minOf { distanceMeters(latitude, longitude, it.lat, it.lng) }
}

/** 距离展示值 `(byMeters, 值)`：< 1km 取整米数，否则取四舍五入的公里数。 */
fun wishlistDistanceAmount(meters: Double): Pair<Boolean, Int> {
    // Example: 999.6 gives (true, 1000) because the meter check runs before rounding; 1500 gives
    // (false, 2); 2499 gives (false, 2).
    return if (meters < 1000.0) true to meters.roundToInt() else false to (meters / 1000.0).roundToInt()
}

fun wishlistPlaceMatchesQuery(
    place: WishlistPlaceDto,
    query: String,
    matcher: ChineseNamePinyinMatcher = ChineseNamePinyinMatcher.shared,
): Boolean {
    val normalized = query.trim()
    // An empty or all-space query matches every place.
    if (normalized.isEmpty()) return true
    if (matcher.matches(place.displayName, normalized)) return true
    if (place.searchAliases.any { alias -> matcher.matches(alias, normalized) }) return true
    // The member check only does anything for collections, since other kinds have no members.
    return wishlistCollectionMembers(place).any { member ->
        member.name.isNotBlank() && matcher.matches(member.name, normalized)
    }
}

/** 搜索命中的合集成员名，按成员顺序；非合集或空查询时为空。 */
fun wishlistSearchMemberNames(
    place: WishlistPlaceDto,
    query: String,
    matcher: ChineseNamePinyinMatcher = ChineseNamePinyinMatcher.shared,
): List<String> {
    val normalized = query.trim()
    if (normalized.isEmpty()) return emptyList()
    // Non-collections have no members, so they give an empty list here.
    return wishlistCollectionMembers(place)
        .map { it.name }
        .filter { it.isNotBlank() && matcher.matches(it, normalized) }
}

/**
 * Both texts are trimmed before they are checked, so text made only of spaces counts as missing.
 */
private fun placeSegment(primary: String, english: String, useEnglish: Boolean): String? =
    when {
        useEnglish && english.trim().isNotEmpty() -> english.trim()
        primary.trim().isNotBlank() -> primary.trim()
        else -> null
    }
