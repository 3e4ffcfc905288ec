/*
 * Maps draft stops, footprint places and form input into wishlist and place write requests. The
 * two domain converters fill a WishlistPlaceSubmission, turning missing text into empty strings
 * and setting scope to "place". They then pass it to the submission converter, which trims every
 * field again and builds the wire request.
 */
package com.sysatra.feature.wishlist

import com.sysatra.core.model.WishlistPlacePointWrite
import com.sysatra.core.model.WishlistPlaceWriteRequest
import com.sysatra.core.model.WishlistWriteRequest
import com.sysatra.feature.wishlist.domain.WishlistAiDraftStop
import com.sysatra.feature.wishlist.domain.WishlistFootprintPlace
import com.sysatra.feature.wishlist.domain.WishlistPlaceSubmission

/** Converts an AI draft stop into a place write request. */
fun WishlistAiDraftStop.toWriteRequest(): WishlistPlaceWriteRequest =
  WishlistPlaceSubmission(
    sourceKey = sourceKey.trim(),
    displayName = name.trim(),
    category = type?.trim().orEmpty(),
    country = "",
    province = province?.trim().orEmpty(),
    city = city?.trim().orEmpty(),
    address = address?.trim().orEmpty(),
    lat = latitude,
    lng = longitude,
    blurb = blurb?.trim().orEmpty(),
    scope = "place",
    cityQid = "",
    poiId = "",
  ).toWriteRequest()

/** Converts a footprint place into a place write request. */
fun WishlistFootprintPlace.toWriteRequest(): WishlistPlaceWriteRequest =
  WishlistPlaceSubmission(
    sourceKey = sourceKey.trim(),
    displayName = name.trim(),
    category = type?.trim().orEmpty(),
    country = "",
    province = "",
    city = city?.trim().orEmpty(),
    address = address?.trim().orEmpty(),
    lat = latitude,
    lng = longitude,
    blurb = "",
    scope = "place",
    cityQid = "",
    poiId = poiId?.trim().orEmpty(),
  ).toWriteRequest()

/**
 * Builds the wire request from a submission, trimming every field. A point is
 * only added when both coordinates are present; an empty scope becomes "place".
 */
fun WishlistPlaceSubmission.toWriteRequest(): WishlistPlaceWriteRequest =
  WishlistPlaceWriteRequest(
    sourceKey = sourceKey.trim(),
    displayName = displayName.trim(),
    category = category.trim(),
    country = country.trim(),
    province = province.trim(),
    city = city.trim(),
    address = address.trim(),
    points = buildList {
      // Local copies let the nullable coordinates smart-cast. A point is added only when both
      // exist, so a latitude without a longitude gives an empty points list.
      val selectedLat = lat
      val selectedLng = lng
      if (selectedLat != null && selectedLng != null) {
        add(WishlistPlacePointWrite(lat = selectedLat, lng = selectedLng))
      }
    },
    blurb = blurb.trim(),
    scope = scope.trim().ifEmpty { "place" },
    cityQid = cityQid.trim(),
    poiId = poiId.trim(),
  )

/**
 * Trims the name and description, but passes categoryWire and the route flag through unchanged.
 */
fun wishlistWriteRequest(
  name: String,
  description: String,
  categoryWire: String,
  isRouteEnabled: Boolean,
): WishlistWriteRequest =
  WishlistWriteRequest(
    name = name.trim(),
    description = description.trim(),
    category = categoryWire,
    isRouteEnabled = isRouteEnabled,
  )
