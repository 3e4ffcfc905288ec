/*
 * Records whether a wishlist place counts as visited and what backs that. It carries a photo
 * count, GPS stills as evidence or bound, a visit signal, footprint progress, a nearby photo pool
 * and hotel stay data.
 */
package com.sysatra.feature.wishlist.domain

import com.sysatra.core.model.HotelHistoryProperty

/**
 * Only visited and photoCount must be given. Signal is nullable but defaults to None, so both null
 * and None can occur.
 */
data class WishlistPlaceVisit(
    val visited: Boolean,
    val photoCount: Int,
    val evidence: List<WishlistGpsStill> = emptyList(),
    val bound: List<WishlistGpsStill> = emptyList(),
    val signal: WishlistVisitSignal? = WishlistVisitSignal.None,
    /** 推断判定时为 true。 */
    val manualToggleable: Boolean = false,
    /** 判定此去过的天最近一次拍摄时间戳，仅证据照已知时间时为非空。 */
    val visitDayMillis: Long? = null,
    /** 栅格化足迹进度。 */
    val collectionProgress: WishlistCollectionProgress? = null,
    /** 周边样张照池（GPS 近邻）。 */
    val posterPool: List<WishlistGpsStill> = emptyList(),
    /** 入住档案。 */
    val hotelHistory: HotelHistoryProperty? = null,
    /** 该酒店入住期内全部同城图的拍摄时间戳。 */
    val hotelCaptureTimesMillis: List<Long> = emptyList(),
)
