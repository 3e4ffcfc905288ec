package com.sysatra.feature.wishlist.domain

/**
 * City entry, with an extra [admin1] field to disambiguate same-named
 * cities in different regions.
 */
data class WishlistCityEntry(
    val qid: String,
    val name: String,
    val nameEn: String,
    val countryCode: String,
    val admin1: String = "",
)
