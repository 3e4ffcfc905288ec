/*
 * These are pure checks over confirm-screen state: creation needs a parsed rule and a finished,
 * nonzero estimate while not submitting, and a null estimate blocks it.
 */
package com.sysatra.feature.albums

object AlbumAIConfirmLogic {
    fun canCreateConfirmedAlbum(
        parsedRulePresent: Boolean,
        isEstimating: Boolean,
        estimatedMatchCount: Int?,
        isSubmitting: Boolean,
    ): Boolean = parsedRulePresent && !isSubmitting && !isEstimating &&
        estimatedMatchCount != null && estimatedMatchCount != 0

    fun hasZeroMatches(isEstimating: Boolean, estimatedMatchCount: Int?): Boolean =
        !isEstimating && estimatedMatchCount == 0
}
