/*
 * Chooses which nearby candidate starts selected for a photo, returning null when none should be.
 */
package com.sysatra.feature.timeline.place

import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate

object PlaceRecognitionSelection {
    fun initialId(
        candidates: List<NearbyPOICandidate>,
        photoLatitude: Double?,
        photoLongitude: Double?
    ): String? {
        // The first candidate, in list order, that samePlace matches to the photo's coordinates
        // wins.
        if (photoLatitude != null && photoLongitude != null) {
            candidates.firstOrNull { candidate ->
                PlaceRecognitionGeocoder.samePlace(
                    candidate.latitude,
                    candidate.longitude,
                    photoLatitude,
                    photoLongitude
                )
            }?.let { return it.id }
        }

        // With no match, a single candidate is preselected only when the photo has neither
        // coordinate; one candidate and a photo located elsewhere gives null.
        return candidates.singleOrNull()
            ?.takeIf { photoLatitude == null && photoLongitude == null }
            ?.id
    }
}
