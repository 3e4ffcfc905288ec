/*
 * Turns picked refs into three lists for the caller to apply, in picked order: refs new to the
 * pool are added, pinned and selected, while refs already pooled are only selected.
 */
package com.sysatra.feature.socialpublish.domain

object StyleSamplePickerMerge {
    /**
     * Pure picker contract: picked refs enter every relevant surface without being duplicated.
     */
    fun plan(
        picked: List<String>,
        poolRefs: Set<String>,
        visibleRefs: Set<String>,
        selectedRefs: Set<String>,
        blockedRefs: Set<String>,
    ): StyleSamplePickerMergePlan {
        val additions = mutableListOf<String>()
        val pins = mutableListOf<String>()
        val selections = mutableListOf<String>()
        for (ref in picked) {
            if (ref in blockedRefs || ref in selectedRefs) continue
            if (ref in poolRefs) {
                // A hidden pooled ref is pinned so that the presenter puts it in the
                // straight-sample lane.
                if (ref !in visibleRefs) pins += ref
                selections += ref
            } else {
                additions += ref
                pins += ref
                selections += ref
            }
        }
        return StyleSamplePickerMergePlan(additions, pins, selections)
    }
}
