/*
 * Groups one day's timeline items; stations is recomputed on each access and keeps only the
 * Station clusters, in order.
 */
package com.sysatra.feature.wishlist.domain

/** 某一天的时间线条目；[stations] 为其中驻留点对应的聚类。 */
data class WishlistFootprintDayGroup(
  val id: String,
  val dayStartMillis: Long,
  val items: List<WishlistFootprintTimelineItem>,
) {
  val stations: List<WishlistFootprintCluster>
    get() = items.mapNotNull { (it as? WishlistFootprintTimelineItem.Station)?.cluster }
}
