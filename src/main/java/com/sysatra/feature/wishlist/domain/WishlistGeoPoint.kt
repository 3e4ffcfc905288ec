/*
 * Immutable latitude/longitude pair of doubles; neither value is range-checked.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistGeoPoint(val latitude: Double, val longitude: Double)
