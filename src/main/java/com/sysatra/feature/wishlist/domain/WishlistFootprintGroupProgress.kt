package com.sysatra.feature.wishlist.domain

/** 一个时间块内候选地点的采纳、活跃、忽略计数。 */
data class WishlistFootprintGroupProgress(
  val adopted: Int,
  val active: Int,
  val ignored: Int,
)
