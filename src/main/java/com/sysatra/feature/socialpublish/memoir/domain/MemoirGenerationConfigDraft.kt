/*
 * Holds the memoir generation settings in a serializable form. Sets are stored as sorted lists and
 * the author and work styles as raw id strings. make builds a draft from the in-app types, and
 * removedRefSet gives set lookup back.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import kotlinx.serialization.Serializable

/**
 * Serializable draft of the memoir generation config.
 */
@Serializable
data class MemoirGenerationConfigDraft(
    val selectedYears: List<Int>,
    val orderedRefs: List<String>,
    val removedRefs: List<String>,
    val photoCap: Int,
    val lengthPresetIndex: Int,
    val styleAuthorRaw: String,
    val styleWorkRaw: String,
) {
    /**
     * Rebuilt from the list on each access, so duplicate entries collapse into one.
     */
    val removedRefSet: Set<String>
        get() = removedRefs.toSet()

    companion object {
        // Sorting the two sets makes equal selections serialize in the same order; orderedRefs is
        // kept exactly as given, because its order is carried through.
        fun make(
            selectedYears: Set<Int>,
            orderedRefs: List<String>,
            removedRefs: Set<String>,
            photoCap: Int,
            lengthPresetIndex: Int,
            styleAuthor: MemoirStyleAuthor,
            styleWork: MemoirStyleWork,
        ): MemoirGenerationConfigDraft =
            MemoirGenerationConfigDraft(
                selectedYears = selectedYears.sorted(),
                orderedRefs = orderedRefs,
                removedRefs = removedRefs.sorted(),
                photoCap = photoCap,
                lengthPresetIndex = lengthPresetIndex,
                styleAuthorRaw = styleAuthor.rawId,
                styleWorkRaw = styleWork.rawId,
            )
    }
}
