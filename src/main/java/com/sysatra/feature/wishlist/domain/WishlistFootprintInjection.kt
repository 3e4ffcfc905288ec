/*
 * Holds the clusters found by an injection and their candidate places keyed by string; Empty is
 * one shared instance with no results.
 */
package com.sysatra.feature.wishlist.domain

import kotlin.collections.emptyList
import kotlin.collections.emptyMap

/**
 * 注入结果：新发现的聚类 [newClusters] 及其对应的候选地点 [candidates]。
 */
data class WishlistFootprintInjection(
  val newClusters: List<WishlistFootprintCluster>,
  val candidates: Map<String, WishlistFootprintPlace>,
) {
  companion object {
    val Empty = WishlistFootprintInjection(emptyList(), emptyMap())
  }
}
