/*
 * Suspending loader that passes the anchor's latitude and longitude to the view model's nearby POI
 * fetch. The anchor is fixed at construction, so every call queries the same coordinates.
 */
package com.sysatra.feature.timeline

import com.sysatra.feature.socialpublish.domain.SearchSelectionPlacePolicy
import com.sysatra.feature.socialpublish.service.place.NearbyPOICandidate

/**
 * 按 anchor 坐标加载附近 POI 候选列表；anchor 为空时返回空列表。
 */
class NearbySetPlacePoisLoader(
    private val anchor: SearchSelectionPlacePolicy.PickerAnchor?,
    private val viewModel: TimelineViewModel,
) {
    suspend operator fun invoke(): List<NearbyPOICandidate> {
        val pickerAnchor = anchor ?: return emptyList()
        return viewModel.fetchNearbySetPlacePOIs(pickerAnchor.latitude, pickerAnchor.longitude)
    }
}
