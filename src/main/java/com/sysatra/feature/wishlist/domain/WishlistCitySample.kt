package com.sysatra.feature.wishlist.domain

/**
 * One city, with its country code and district name when they are known.  Either may be null.
 */
data class WishlistCitySample(
    val cityName: String,
    val countryCode: String?,
    val districtName: String?,
)
