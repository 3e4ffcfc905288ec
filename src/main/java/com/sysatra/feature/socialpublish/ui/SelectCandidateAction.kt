/*
 * Bundles one POI candidate and its callbacks into a reusable click action, which selects the
 * candidate first and then dismisses.
 */
package com.sysatra.feature.socialpublish.ui

import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate

internal class SelectCandidateAction(
    private val onSelect: (NearbyPOICandidate) -> Unit,
    private val candidate: NearbyPOICandidate,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelect(candidate)
        onDismiss()
    }
}
