package com.sysatra.feature.wishlist.domain

/**
 * lat and lng may be null independently; poiId is the only argument with a default.
 */
data class WishlistPlaceSubmission(
    val sourceKey: String,
    val displayName: String,
    val category: String,
    val country: String,
    val province: String,
    val city: String,
    val address: String,
    val lat: Double?,
    val lng: Double?,
    val blurb: String,
    val scope: String,
    val cityQid: String,
    val poiId: String = "",
)

/** A city entry is added with city scope, keyed by its qid. */
fun wishlistCitySubmission(entry: WishlistCityEntry): WishlistPlaceSubmission =
    WishlistPlaceSubmission(
        sourceKey = entry.qid,
        displayName = entry.name,
        category = "",
        country = entry.countryCode,
        province = entry.admin1,
        city = entry.name,
        address = "",
        lat = null,
        lng = null,
        blurb = "",
        scope = "city",
        cityQid = entry.qid,
    )

/** A searched or nearby candidate is added as a place at its own coordinate. */
fun WishlistAddPlaceCandidate.toSubmission(): WishlistPlaceSubmission =
    WishlistPlaceSubmission(
        sourceKey = sourceKey,
        displayName = name,
        category = type.orEmpty(),
        country = country.orEmpty(),
        province = province.orEmpty(),
        city = city.orEmpty(),
        address = address.orEmpty(),
        lat = latitude,
        lng = longitude,
        blurb = "",
        scope = "place",
        cityQid = "",
    )

/** A bound place carries only its key and name; it has no coordinate of its own. */
fun wishlistBoundPlaceSubmission(place: WishlistBoundPlace): WishlistPlaceSubmission =
    WishlistPlaceSubmission(
        sourceKey = place.poiKey,
        displayName = place.displayName,
        category = "",
        country = "",
        province = "",
        city = "",
        address = "",
        lat = null,
        lng = null,
        blurb = "",
        scope = "place",
        cityQid = "",
    )
