/*
 * Models a wishlist visit summary as a visited count, a possibly count, or both counts together.
 */
package com.sysatra.feature.wishlist.domain

sealed interface WishlistVisitSummary {
  data class Visited(val count: Int) : WishlistVisitSummary

  data class Possibly(val count: Int) : WishlistVisitSummary

  data class Both(val visited: Int, val possibly: Int) : WishlistVisitSummary
}
