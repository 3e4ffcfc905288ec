/*
 * Value-equal latitude/longitude pair; neither coordinate is checked for range.
 */
package com.sysatra.feature.wishlist.domain

data class WishlistPosterPoint(val latitude: Double, val longitude: Double)
