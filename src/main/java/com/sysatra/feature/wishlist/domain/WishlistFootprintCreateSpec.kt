/*
 * Span threshold in days; a span of exactly 60 days does not trigger the notice.
 */
package com.sysatra.feature.wishlist.domain

/** [wishlistFootprintRouteSpanNeedsNotice] 的跨度阈值（天）。 */
object WishlistFootprintCreateSpec {
  const val ROUTE_NOTICE_SPAN_DAYS = 60
}
