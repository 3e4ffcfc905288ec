/*
 * Removes duplicates by ref, keeping the first, then lists candidates with a capture time newest
 * first and undated ones last. mostRecent cuts that list to the limit and returns nothing when the
 * limit is zero or negative.
 */
package com.sysatra.feature.socialpublish.domain

object MemoirScreenshotPicker {
    fun sortedByRecency(candidates: List<MemoirScreenshotCandidate>): List<MemoirScreenshotCandidate> =
        candidates
            .distinctBy { it.ref }
            .sortedWith(
                compareBy<MemoirScreenshotCandidate> { it.capturedAtMillis == null }
                    .thenByDescending { it.capturedAtMillis ?: 0L },
            )

    fun mostRecent(
        candidates: List<MemoirScreenshotCandidate>,
        limit: Int,
    ): List<MemoirScreenshotCandidate> =
        if (limit <= 0) emptyList()
        else sortedByRecency(candidates).take(limit)
}
