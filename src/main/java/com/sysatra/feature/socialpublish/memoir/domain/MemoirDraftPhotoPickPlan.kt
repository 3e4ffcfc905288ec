/*
 * Holds the record, year scope and photo cap for a memoir draft's photo picker. make derives the
 * cap from the photo count, length preset and any persisted cap. apply then normalizes the
 * confirmed list and cuts it to the resolved cap.
 */
package com.sysatra.feature.socialpublish.memoir.domain

internal data class MemoirDraftPhotoPickPlan(
    val recordId: String,
    val scopeYears: Set<Int>,
    val capacity: Int,
) {
    /**
     * Never below the current selection, so with capacity 5 and 7 selected refs the picker allows
     * 7.
     */
    fun pickerCapacity(selectionCount: Int): Int = maxOf(capacity, selectionCount)

    fun apply(
        currentRefs: List<String>,
        confirmed: List<String>,
    ): MemoirDraftPhotoPickApplication {
        val normalized = MemoirIllustrationEdit.normalize(confirmed)
        val cap = MemoirIllustrationEdit.resolvedCap(normalized.size, capacity)
        val ordered = normalized.take(cap)
        val orderedSet = ordered.toSet()
        return MemoirDraftPhotoPickApplication(
            orderedRefs = ordered,
            removedRefs = currentRefs.filter { it !in orderedSet },
        )
    }

    companion object {
        fun make(
            recordId: String,
            selectedYears: List<Int>,
            photoCount: Int,
            lengthPreset: String,
            persistedCap: Int?,
        ): MemoirDraftPhotoPickPlan =
            MemoirDraftPhotoPickPlan(
                recordId = recordId,
                scopeYears = selectedYears.toSet(),
                capacity = MemoirIllustrationEdit.currentCap(photoCount, lengthPreset, persistedCap),
            )
    }
}
