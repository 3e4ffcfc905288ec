package com.sysatra.feature.albums

/**
 * Selection rules of the event album auto-collect preview. Each call takes the selected and skipped
 * local ids and returns both sets after the tap; an id is never in both.
 */
internal object EventAlbumAutoCollectAggregatePolicy {
    /** A tap on a cell toggles its selection; selecting a skipped photo un-skips it. */
    fun cellTappedInPreview(
        selectedIds: Set<String>,
        skippedIds: Set<String>,
        localAssetId: String,
    ): Pair<Set<String>, Set<String>> =
        if (localAssetId in selectedIds) {
            (selectedIds - localAssetId) to skippedIds
        } else {
            (selectedIds + localAssetId) to (skippedIds - localAssetId)
        }

    /** A tap on the skip chip toggles the skip; skipping a photo also deselects it. */
    fun skipTappedInPreview(
        selectedIds: Set<String>,
        skippedIds: Set<String>,
        localAssetId: String,
    ): Pair<Set<String>, Set<String>> =
        if (localAssetId in skippedIds) {
            selectedIds to (skippedIds - localAssetId)
        } else {
            (selectedIds - localAssetId) to (skippedIds + localAssetId)
        }
}
