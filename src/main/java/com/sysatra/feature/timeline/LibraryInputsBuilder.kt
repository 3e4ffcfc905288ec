/*
 * Packs its four arguments unchanged into one LibraryInputs value.
 */
package com.sysatra.feature.timeline

/** 把多个 Flow 的值组合为 LibraryInputs。 */
internal class LibraryInputsBuilder {
    /**
     * names and otherNames have the same type, so swapping them here would still compile.
     */
    suspend operator fun invoke(
        photos: List<TimelinePhoto>,
        names: Map<Long, String>,
        otherNames: Map<Long, String>,
        index: TimelinePersonSearchIndex,
    ): TimelineSearchViewModel.LibraryInputs =
        TimelineSearchViewModel.LibraryInputs(
            photos,
            names,
            otherNames,
            index,
        )
}
