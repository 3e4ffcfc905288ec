/*
 * Bundles nearby place candidates with a flag recording whether the search failed.
 */
package com.sysatra.feature.timeline.place

import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate

data class PlaceCandidateLookup(
    val candidates: List<NearbyPOICandidate>,
    val searchFailed: Boolean
)
