/*
 * Pure helpers that decide what a wishlist place row shows: its cover image, moderation hint,
 * visit-day label, collection progress, contribution entry, rating validity and subtitle. They
 * keep no state, so each result depends only on the arguments and, for the day label, the default
 * zone. wishlistCollectionProgress feeds the phrase and style helpers. wishlistHidePlace returns a
 * WishlistPendingRemoval snapshot that wishlistRestorePlace later uses to put the place back. The
 * contribute chip combines wishlistCanContribute with wishlistHasReviewSlot, which relies on
 * wishlistRatingValid.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto
import com.sysatra.core.model.WishlistPoiGalleryImageDto
import com.sysatra.core.model.WishlistPoiImageDto
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

fun wishlistEditorialCoverUrl(place: WishlistPlaceDto): String =
    wishlistEditorialCoverUrl(place.officialImages, place.poiImages)

/**
 * Official images take priority over the POI gallery, and blank entries are skipped in both. When
 * neither list has a usable URL, the result falls back to an empty string.
 */
fun wishlistEditorialCoverUrl(
    officialImages: List<String>,
    poiImages: List<WishlistPoiGalleryImageDto>,
): String =
    officialImages.firstOrNull { it.isNotBlank() }
        ?: poiImages.firstOrNull { it.url.isNotBlank() }?.url
        ?: ""

fun wishlistPlaceModerationHint(place: WishlistPlaceDto): WishlistPlaceModerationHint? =
    wishlistPlaceModerationHint(place.myReviewStatus, place.userImages)

fun wishlistPlaceModerationHint(
    myReviewStatus: String?,
    userImages: List<WishlistPoiImageDto>,
): WishlistPlaceModerationHint? {
    // Only images flagged as the user's own are considered; other users' pending images never
    // produce a hint.
    val mine = userImages.filter { it.isMine }
    // Pending outranks Rejected across both sources, so a rejected review with one of the user's
    // own images still pending yields Pending.
    return when {
        myReviewStatus == "pending" -> WishlistPlaceModerationHint.Pending
        mine.any { it.reviewStatus == "pending" } -> WishlistPlaceModerationHint.Pending
        myReviewStatus == "rejected" -> WishlistPlaceModerationHint.Rejected
        mine.any { it.reviewStatus == "rejected" } -> WishlistPlaceModerationHint.Rejected
        else -> null
    }
}

/** 某天的日期标签：同年省去年份，跨年带上年份（zh 7月19日 / en Jul 19） */
fun wishlistVisitDayLabel(takenAtMillis: Long, nowMillis: Long, chinese: Boolean, zone: ZoneId = ZoneId.systemDefault()): String {
    // Both instants are converted in the same zone, so the same-year check compares local calendar
    // years.
    val day = Instant.ofEpochMilli(takenAtMillis).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
    val sameYear = day.year == today.year
    return if (chinese) {
        if (sameYear) "${day.monthValue}月${day.dayOfMonth}日" else "${day.year}年${day.monthValue}月${day.dayOfMonth}日"
    } else {
        // Locale.US keeps English month abbreviations whatever the device locale is.
        DateTimeFormatter.ofPattern(if (sameYear) "MMM d" else "MMM d, yyyy", Locale.US).format(day)
    }
}

/** 绑定照与轻证据照中拍摄时间最早（大于 0）的一张；都没有则返回 null */
fun wishlistVisitDayMillis(bound: List<WishlistGpsStill>, evidence: List<WishlistGpsStill>): Long? =
    (bound + evidence).map { it.takenAtMillis }.filter { it > 0 }.minOrNull()

/**
 * 清单收藏进度：每个成员只落一类——去过（有绑定照）/ 可能有（有未驳回的轻证据匹配）/ 已标记（手动勾选）。
 * 无成员或三类全零返回 null。
 */
fun wishlistCollectionProgress(
    place: WishlistPlaceDto,
    listCategory: String,
    stills: List<WishlistGpsStill>,
    signals: WishlistPhotoSignals,
    manualPoiKeys: Set<String>,
): WishlistCollectionProgress? {
    // A place with no collection members has no progress to show.
    val members = wishlistCollectionMembers(place)
    if (members.isEmpty()) return null
    // A bound link counts only if its id matches one of the stills passed in.
    val byId = stills.associateBy { it.id }
    val free = signals.freeStills(stills, emptySet())
    // The anchor index is built once over the free stills and reused for every member.
    val freeIndex = WishlistAnchorIndex(free)
    var visited = 0
    var possibly = 0
    var marked = 0
    for (member in members) {
        val bound = signals.linksByPoi[member.poiId].orEmpty()
        // The else-if chain puts each member into exactly one bucket, with priority visited, then
        // possibly, then marked.
        if (bound.any { it in byId }) {
            visited++
        } else if (wishlistHasUnrejectedMatch(
                "place",
                "",
                member.points.map { it.lat to it.lng },
                place.radiusOverrideM,
                place.category,
                listCategory,
                free,
                freeIndex,
                signals.rejected(member.poiId) + bound,
            )
        ) {
            // Reached only when a match remains after excluding the member's rejected ids and the
            // ids already bound to it.
            possibly++
        } else if (member.poiId.isNotBlank() && member.poiId in manualPoiKeys) {
            // 手动勾选的成员
            marked++
        }
    }
    // For example, three members with no photos and no manual marks all count zero, so the
    // function returns null rather than an all-zero progress.
    val total = visited + possibly + marked
    if (total == 0) return null
    return WishlistCollectionProgress(visited, possibly, marked)
}

/** 有去过的成员时使用已去过样式。 */
fun wishlistCollectionProgressUsesVisitedStyle(progress: WishlistCollectionProgress): Boolean =
    progress.visited > 0

/**
 * 进度文案的有无矩阵：按三类计数的有无选句式，数字由调用方内插。
 */
fun wishlistCollectionProgressPhrase(progress: WishlistCollectionProgress): WishlistCollectionProgressPhrase {
    val hasVisited = progress.visited > 0
    val hasPossibly = progress.possibly > 0
    val hasMarked = progress.marked > 0
    // Combinations are checked from three categories down to single ones. An all-zero progress
    // would also fall through to Marked.
    return when {
        hasVisited && hasPossibly && hasMarked -> WishlistCollectionProgressPhrase.All
        hasVisited && hasPossibly -> WishlistCollectionProgressPhrase.Both
        hasVisited && hasMarked -> WishlistCollectionProgressPhrase.VisitedMarked
        hasPossibly && hasMarked -> WishlistCollectionProgressPhrase.PossiblyMarked
        hasVisited -> WishlistCollectionProgressPhrase.Visited
        hasPossibly -> WishlistCollectionProgressPhrase.Possibly
        // 只剩已标记。
        else -> WishlistCollectionProgressPhrase.Marked
    }
}

/**
 * 隐藏一地点（纯函数）：返回 (隐藏后的列表, 撤销快照)。
 */
fun wishlistHidePlace(places: List<WishlistPlaceDto>, placeId: String): Pair<List<WishlistPlaceDto>, WishlistPendingRemoval?> {
    // Only the first place with a matching id is removed; any later duplicates stay in the list.
    val index = places.indexOfFirst { it.id == placeId }
    // An unknown id returns the same list with no snapshot, so there is nothing to undo.
    if (index < 0) return places to null
    val place = places[index]
    return places.filterIndexed { i, _ -> i != index } to WishlistPendingRemoval(place, index)
}

/** 撤销（纯函数）：插回原位（下标收紧到列表范围）；该地点已在列表里时原样返回 */
fun wishlistRestorePlace(places: List<WishlistPlaceDto>, pending: WishlistPendingRemoval): List<WishlistPlaceDto> {
    // If the place is already in the list, the list is returned unchanged, so a repeated undo
    // cannot insert a duplicate.
    if (places.any { it.id == pending.place.id }) return places
    // For example, a saved index of 5 against a list that now has 3 places inserts at 3, which
    // appends the place.
    val insertAt = pending.index.coerceIn(0, places.size)
    return places.toMutableList().also { it.add(insertAt, pending.place) }
}

/**
 * 贡献入口可见性：集合不可贡献；城市只看 contributionEligible；其余有资格或有绑定照即可。
 */
fun wishlistCanContribute(
    isCollection: Boolean,
    isCity: Boolean,
    contributionEligible: Boolean,
    hasBoundPhoto: Boolean,
): Boolean {
    // A collection is ruled out before the city rule is checked, so an item that is both is never
    // eligible.
    if (isCollection) return false
    if (isCity) return contributionEligible
    return contributionEligible || hasBoundPhoto
}

/** 可贡献且尚无评论或合法评星时显示贡献标签。 */
fun wishlistShowsContributeChip(
    isCollection: Boolean,
    isCity: Boolean,
    contributionEligible: Boolean,
    hasBoundPhoto: Boolean,
    myComment: String,
    myRating: Double?,
): Boolean =
    wishlistCanContribute(isCollection, isCity, contributionEligible, hasBoundPhoto) &&
        !wishlistHasReviewSlot(myComment, myRating)

/**
 * 贡献证明点：绑定照中去掉 (0,0) 坐标；有地点坐标时取离地点最近的一张，否则取第一张。
 * 无任何有效点返回 null。
 */
fun wishlistContributionEvidence(bound: List<WishlistGpsStill>, placeLatitude: Double?, placeLongitude: Double?): WishlistContributionPoint? {
    // A still at exactly (0,0) is treated as having no location.
    val candidates = bound.filterNot { it.latitude == 0.0 && it.longitude == 0.0 }
    if (candidates.isEmpty()) return null
    if (placeLatitude != null && placeLongitude != null) {
        // When several stills are equally close, minBy keeps the first one.
        val closest = candidates.minBy { distanceMeters(it.latitude, it.longitude, placeLatitude, placeLongitude) }
        return WishlistContributionPoint(closest.latitude, closest.longitude)
    }
    val first = candidates.first()
    return WishlistContributionPoint(first.latitude, first.longitude)
}

/**
 * 地点评星合法集合：1.0-5.0 之间的半星档（共 9 档），允许 0.001 的浮点误差。
 */
fun wishlistRatingValid(rating: Double?): Boolean {
    if (rating == null || rating.isNaN() || rating.isInfinite()) return false
    if (rating < 1.0 || rating > 5.0) return false
    // For example, 3.5 doubles to 7.0 and passes. 3.2 doubles to 6.4, which is 0.4 from the
    // nearest whole number, so it fails. 4.9995 doubles to 9.999, which is within 0.001 of 10, so
    // it passes.
    val halfSteps = rating * 2.0
    val rounded = Math.rint(halfSteps)
    if (abs(halfSteps - rounded) > 0.001) return false
    val tier = rounded.toInt()
    return tier in 2..10
}

/**
 * 地点是否已有评论（去首尾空白后非空）或合法评星。
 */
fun wishlistHasReviewSlot(myComment: String, myRating: Double?): Boolean =
    myComment.trim().isNotEmpty() || wishlistRatingValid(myRating)

/**
 * The separator includes its surrounding spaces, so "Cafes·Tokyo" without spaces does not match
 * the prefix.
 */
private const val CatalogStampSeparator = " · "

/**
 * 编目记印判定（纯函数）：blurb 与名册名（均去首尾空白）相同，
 * 或为 `名册 · 尾巴` 且尾巴非空、不含分隔符、不超过 32 个字符时视为记印。
 */
fun wishlistCatalogStampBlurb(blurb: String, listName: String): Boolean {
    val note = blurb.trim()
    val meta = listName.trim()
    if (note.isEmpty() || meta.isEmpty()) return false
    if (note == meta) return true
    val metaPrefix = meta + CatalogStampSeparator
    if (!note.startsWith(metaPrefix)) return false
    val tail = note.removePrefix(metaPrefix).trim()
    // For example, list "Cafes" with blurb "Cafes · Tokyo" is a stamp. "Cafes · A · B" is not,
    // because its tail contains the separator. Length is counted in UTF-16 chars.
    return tail.isNotEmpty() && CatalogStampSeparator !in tail && tail.length <= 32
}

/** 行副标显示：空或命中编目记印 → null；其余返回去首尾空白后的文本。 */
fun wishlistPlaceRowBlurb(blurb: String, listName: String): String? {
    val trimmed = blurb.trim()
    // The blurb passed to the stamp check is already trimmed, and the list name is trimmed inside
    // that check.
    return if (trimmed.isEmpty() || wishlistCatalogStampBlurb(trimmed, listName)) null else trimmed
}

/**
 * Collections always report 0, and a negative count is clamped to 0.
 */
fun wishlistPlaceVisitPhotoCount(isCollection: Boolean, imageCount: Int): Int =
    if (isCollection || imageCount <= 0) 0 else imageCount

/**
 * The badge shows for any positive count; zero or a negative count hides it.
 */
fun wishlistShowsBoundCountBadge(count: Int): Boolean = count >= 1
