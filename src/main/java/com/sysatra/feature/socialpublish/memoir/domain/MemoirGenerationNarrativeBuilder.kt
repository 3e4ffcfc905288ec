/*
 * Summarizes the timeline for the selected years, then renders that summary as narrative text.
 */
package com.sysatra.feature.socialpublish.memoir.domain

object MemoirGenerationNarrativeBuilder {
    fun render(
        timeline: MemoryTimeline,
        selectedYears: Set<Int>?,
    ): String = MemoirNarrativeRenderer.render(
        MemoirNarrativeSummaryBuilder.build(timeline, selectedYears),
    )
}
