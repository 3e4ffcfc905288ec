/*
 * Searches for place POIs through the view model, near an optional picker anchor.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.socialpublish.domain.SearchSelectionPlacePolicy
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate

/**
 * When the anchor is null, null is passed for both the latitude and the longitude.
 */
internal suspend fun searchPlacePois(
    viewModel: TimelineViewModel,
    anchor: SearchSelectionPlacePolicy.PickerAnchor?,
    query: String,
): List<NearbyPOICandidate> =
    viewModel.searchSetPlacePOIs(query, anchor?.latitude, anchor?.longitude)
