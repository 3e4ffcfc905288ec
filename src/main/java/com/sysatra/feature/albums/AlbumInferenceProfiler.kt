/*
 * Chooses an album's grouping profile from its assets: a single shared place label gives
 * SamePlace, then faces on every asset give SameFace, else SameEvent.
 */
package com.sysatra.feature.albums

import com.sysatra.core.database.LocalAssetEntity

object AlbumInferenceProfiler {
    fun inferProfile(records: List<LocalAssetEntity>): AlbumInferenceProfile {
        val labels = records.mapNotNull { asset ->
            val clusterName = asset.placeClusterDisplayName?.trim()
            if (!clusterName.isNullOrEmpty()) clusterName else asset.placeName?.trim()?.takeIf { it.isNotEmpty() }
        }.toSet()
        // Unlabelled assets are dropped, so one labelled asset among unlabelled ones still yields
        // SamePlace.
        if (labels.size == 1) return AlbumInferenceProfile.SamePlace
        // Every asset must show at least one face; an empty list counts as an event.
        return if (records.isNotEmpty() && records.all { it.faceCount.coerceAtLeast(0) >= 1 }) AlbumInferenceProfile.SameFace
        else AlbumInferenceProfile.SameEvent
    }

    /**
     * A lone asset with a label is SamePlace; otherwise faces decide.
     */
    fun inferProfile(record: LocalAssetEntity): AlbumInferenceProfile = inferProfile(listOf(record))
}
