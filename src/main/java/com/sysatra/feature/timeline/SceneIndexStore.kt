package com.sysatra.feature.timeline

/**
 * Owns the burst and badge indexes of the timeline and applies
 * SceneMutationPlan patches to them.
 */
class SceneIndexStore {

    private var _burstIndex: BurstGroupIndex = BurstGroupIndex()
    var badgeIndex: BadgeIndex = BadgeIndex()
        private set

    fun currentBurstIndex(): BurstGroupIndex = _burstIndex

    /** Full rebuild of both indexes. */
    fun materialize(photos: List<TimelinePhoto>) {
        _burstIndex = BurstGroupIndex.materialize(photos)
        // This must run after the burst rebuild, since badges are derived from the new burst
        // index.
        badgeIndex = BadgeIndex.build(_burstIndex, photos.filter { it.isBurstRepresentative }.map { it.id }.toSet())
    }

    /** Apply only the burst index patch. Does NOT trigger badge rebuild. */
    fun applyBurstPatch(patch: BurstGroupIndexPatch) {
        // badgeIndex is left as is and may lag until a decoration apply or materialize.
        _burstIndex = _burstIndex.apply(patch)
    }

    /**
     * Apply the full plan: burst patch + decoration delta for targeted badge updates.
     * Returns FilterCountDelta.refresh if plan.needsFullGridRecompute is true;
     * the caller is responsible for recomputing filterCounts.
     */
    fun applyPlan(
        plan: SceneMutationPlan,
        photosById: Map<Long, TimelinePhoto>
    ): FilterCountDelta {
        // The burst patch goes first because applyDecoration reads _burstIndex.
        applyBurstPatch(plan.burstIndexPatch)
        applyDecorationOnly(plan.decoration, photosById)
        // The store never recomputes filter counts itself. refresh only signals the caller to do
        // it.
        return if (plan.needsFullGridRecompute) FilterCountDelta.refresh
        else FilterCountDelta.unchanged
    }

    /** Apply ONLY a decoration change — badge updates without burst index rebuild. */
    fun applyDecorationOnly(decoration: DecorationDelta, photosById: Map<Long, TimelinePhoto>) {
        badgeIndex = badgeIndex.applyDecoration(decoration, _burstIndex, photosById)
    }

    /** Compute current layout signature. */
    fun signature(sections: List<TimelineSection>): GridIndexSignature {
        return GridIndexSignature.from(sections, currentBurstIndex())
    }
}
