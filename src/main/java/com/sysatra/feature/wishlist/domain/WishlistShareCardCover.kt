package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.WishlistPlaceDto

/** 最多取前 3 个去除首尾空白后非空的地名。 */
fun wishlistShareCardPlaceNames(names: List<String>): List<String> =
    names.asSequence()
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .take(3)
        .toList()

/** 每个地点取第一个点位的经纬度；没有点位的地点跳过。 */
fun wishlistShareCardMapPoints(places: List<WishlistPlaceDto>): List<Pair<Double, Double>> =
    places.mapNotNull { place ->
        place.points.firstOrNull()?.let { it.lat to it.lng }
    }
