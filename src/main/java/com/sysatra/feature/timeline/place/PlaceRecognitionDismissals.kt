/*
 * Tracks dismissed place candidates as one newline-separated string of keys. A candidate is hidden
 * if either its name-and-rounded-position key or its id key is stored.
 */
package com.sysatra.feature.timeline.place

import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate

import java.util.Locale

object PlaceRecognitionDismissals {
    /**
     * The name is folded and coordinates are rounded to two decimals, so latitudes 48.8584 and
     * 48.8612 both become 48.86 and match.
     */
    fun key(candidate: NearbyPOICandidate): String =
        String.format(Locale.US, "%s|%.2f,%.2f", PlaceRecognitionGeocoder.fold(candidate.name), candidate.latitude, candidate.longitude)

    fun idKey(candidate: NearbyPOICandidate): String = "id:${candidate.id}"

    fun parse(raw: String?): Set<String> = (raw ?: "")
        .split('\n')
        .map(String::trim)
        .filter(String::isNotEmpty)
        .toSet()

    fun visible(candidates: List<NearbyPOICandidate>, raw: String?): List<NearbyPOICandidate> {
        val keys = parse(raw)
        if (keys.isEmpty()) return candidates
        return candidates.filterNot { keys.contains(key(it)) || keys.contains(idKey(it)) }
    }

    /**
     * Both keys are added; the set drops duplicates, and sorting keeps the stored string stable.
     */
    fun remember(raw: String?, candidate: NearbyPOICandidate): String =
        (parse(raw) + key(candidate) + idKey(candidate))
            .sorted()
            .joinToString("\n")
}
