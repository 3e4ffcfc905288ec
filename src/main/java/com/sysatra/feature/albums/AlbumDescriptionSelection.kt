package com.sysatra.feature.albums

/**
 * Locates a candidate by its trimmed text inside the batch list.
 */
object AlbumDescriptionSelection {

    /** Returns `(batchIndex, candidateIndex)` of the first candidate whose trimmed text equals
     * the trimmed [text], searching batches in order. `null` when [text] is blank or no match exists. */
    fun indexOfText(batches: List<AlbumDescriptionBatch>, text: String): Pair<Int, Int>? {
        val needle = text.trim()
        if (needle.isEmpty()) return null
        batches.forEachIndexed { batchIndex, batch ->
            batch.candidates.forEachIndexed { candidateIndex, candidate ->
                if (candidate.text.trim() == needle) return batchIndex to candidateIndex
            }
        }
        return null
    }
}
