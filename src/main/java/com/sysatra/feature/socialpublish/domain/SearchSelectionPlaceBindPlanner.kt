package com.sysatra.feature.socialpublish.domain

/**
 * Pure planning rule for binding a selected asset to a place: decides what to do with
 * a single selected asset given its current place bindings, the target place, and the
 * per-asset cap.
 *
 * Check ordering: whether the target is already bound is checked FIRST. An asset already
 * bound to the target is `AlreadyBound` even when it is also at capacity.
 */
object SearchSelectionPlaceBindPlanner {

    enum class AssetAction {
        /** Target not yet bound and under the cap. */
        Bind,

        /** Target already bound to this asset. */
        AlreadyBound,

        /** At the cap and target not yet bound. */
        AtCapacity,
    }

    /**
     * @param existingPlaceIds the asset's current place bindings (may contain duplicates;
     *   only membership is checked).
     * @param targetPlaceId the place being bound.
     * @param maxPlacesPerAsset the cap -- the asset may not end up with MORE than this
     *   many place bindings.
     */
    fun action(
        existingPlaceIds: Collection<String>,
        targetPlaceId: String,
        maxPlacesPerAsset: Int,
    ): AssetAction {
        // Duplicates are removed so the cap counts distinct places: ["a","a"] with cap 2 still
        // yields Bind.
        val bound = existingPlaceIds.distinct()
        return when {
            // This is checked before the cap so that a bound target at capacity reports
            // AlreadyBound.
            bound.contains(targetPlaceId) -> AssetAction.AlreadyBound
            // With a cap of zero or less, every unbound target is AtCapacity.
            bound.size >= maxPlacesPerAsset -> AssetAction.AtCapacity
            else -> AssetAction.Bind
        }
    }
}
