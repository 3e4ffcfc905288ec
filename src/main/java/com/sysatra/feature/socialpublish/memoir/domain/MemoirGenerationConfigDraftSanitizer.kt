/*
 * Repairs a stored draft against current data and returns a new draft. It drops years and refs
 * that no longer exist, snaps the photo cap to an allowed tier and clamps the length index. Style
 * ids are passed through fromRawId and back.
 */
package com.sysatra.feature.socialpublish.memoir.domain

object MemoirGenerationConfigDraftSanitizer {
    /**
     * @param photoTierCaps Allowed photo caps; the first one is used when the draft's cap is not allowed.
     */
    fun sanitized(
        draft: MemoirGenerationConfigDraft,
        validRefs: Set<String>,
        availableYears: Set<Int>,
        photoTierCaps: List<Int> = MemoirGenerationSpec.PHOTO_TIER_CAPS,
        lengthPresetCount: Int = MemoirGenerationSpec.LENGTH_PRESETS.size,
    ): MemoirGenerationConfigDraft {
        // If no years are known, the stored years are kept unfiltered rather than cleared. For
        // example, [2021, 2023] with {2023} gives [2021, 2023] filtered to [2023], but with {}
        // stays [2021, 2023].
        val validSelectedYears =
            if (draft.selectedYears.isEmpty()) {
                emptyList()
            } else if (availableYears.isEmpty()) {
                draft.selectedYears
            } else {
                draft.selectedYears.filter { it in availableYears }
            }

        val tiers = photoTierCaps
        // With tiers [12, 24], a cap of 30 falls back to 12; an empty tier list also yields 12.
        val cap = if (draft.photoCap in tiers) draft.photoCap else tiers.firstOrNull() ?: 12
        // With 3 presets, index 7 becomes 2 and -1 becomes 0; a preset count of 0 gives 0.
        val lengthIndex =
            if (lengthPresetCount > 0) draft.lengthPresetIndex.coerceIn(0, lengthPresetCount - 1) else 0

        // orderedRefs keeps its order, drops unknown refs and is then cut to the cap. removedRefs
        // is deduplicated through the set and sorted.
        return MemoirGenerationConfigDraft(
            selectedYears = validSelectedYears,
            orderedRefs = draft.orderedRefs.filter { it in validRefs }.take(cap),
            removedRefs = draft.removedRefSet.filter { it in validRefs }.sorted(),
            photoCap = cap,
            lengthPresetIndex = lengthIndex,
            styleAuthorRaw = MemoirStyleAuthor.fromRawId(draft.styleAuthorRaw).rawId,
            styleWorkRaw = MemoirStyleWork.fromRawId(draft.styleWorkRaw).rawId,
        )
    }
}
