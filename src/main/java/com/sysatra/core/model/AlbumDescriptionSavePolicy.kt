package com.sysatra.core.model

/**
 * Pure merge rules for saving an album description.
 */
public object AlbumDescriptionSavePolicy {

    /**
     * Replaces the `places` of [batchFacts] with [selectedPlaces] (null when none are selected).
     * Without batch facts, a new snapshot is built only if places were selected.
     */
    public fun snapshotFacts(batchFacts: AlbumDescriptionFactsDto?, selectedPlaces: List<String>): AlbumDescriptionFactsDto? {
        // An empty selection becomes null, so no empty places list is stored.
        val places = selectedPlaces.takeIf { it.isNotEmpty() }
        if (batchFacts == null) {
            return places?.let { AlbumDescriptionFactsDto(places = it) }
        }
        // An empty selection clears the batch places; other facts are kept.
        return batchFacts.copy(places = places)
    }

    /** True when the selected places differ from the batch places (missing batch places count as empty). */
    public fun placesDiffer(batchPlaces: List<String>?, selectedPlaces: List<String>): Boolean =
        (batchPlaces ?: emptyList()) != selectedPlaces
}
