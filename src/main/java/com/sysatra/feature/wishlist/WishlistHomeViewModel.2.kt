package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlacesBatchPlaceDto
import com.sysatra.core.model.WishlistSummaryDto
import com.sysatra.feature.wishlist.domain.WishlistScorePlace

/**
 * 推荐列表需排除的 id:不感兴趣的 id、已关注清单的 id、我的清单的 id 及其 sourceId。
 */
internal fun recommendationExcludedIds(
    mine: List<WishlistSummaryDto>,
    followed: List<WishlistSummaryDto>,
    notInterested: Set<String>,
): Set<String> = buildSet {
    // The result is a set, so an id found in several inputs appears once.
    addAll(notInterested)
    followed.forEach { add(it.id) }
    mine.forEach { mw ->
        add(mw.id)
        // Besides my own list ids, each list's sourceId is excluded too; a null sourceId adds
        // nothing.
        mw.sourceId?.let(::add)
    }
}

/** 批量接口的 place DTO → 打分用的 [WishlistScorePlace];scope 为空白时按 "place" 处理,坐标取全部 points。 */
fun WishlistPlacesBatchPlaceDto.toScorePlace() = WishlistScorePlace(
    id = poiId,
    placeKind = kind,
    scope = scope.ifBlank { "place" },
    cityQid = cityQid,
    category = points.firstOrNull()?.category.orEmpty(),
    radiusOverrideMeters = radiusOverrideM,
    mainPoints = points.map { it.lat to it.lng },
)

/** 只更新对应那条清单的 isFollowing,其余条目和字段不动。 */
fun List<WishlistSummaryDto>.withFollowing(change: WishlistFollowChange): List<WishlistSummaryDto> =
    map { if (it.id == change.wishlistId && it.isFollowing != change.isFollowing) it.copy(isFollowing = change.isFollowing) else it }
