/*
 * Names the reason a footprint scan produced nothing to show.
 */
package com.sysatra.feature.wishlist.domain

/** 扫描结果为空时的类型。 */
enum class WishlistFootprintEmptyKind {
  AwaitingGps,
  AwaitingPlaces,
  NoMatch,
  NoSegments,
}
