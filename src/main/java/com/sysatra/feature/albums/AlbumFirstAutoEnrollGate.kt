/*
 * A null completion timestamp means the first auto-enroll has not finished, and the two checks
 * branch on it in opposite directions.
 */
package com.sysatra.feature.albums

/** 首次自动入库的执行与重试判定。 */
internal object AlbumFirstAutoEnrollGate {
    fun shouldRun(
        firstAutoEnrollCompletedAt: Long?,
        initialReviewCompleted: Boolean,
        bypassInitialReviewGate: Boolean,
    ): Boolean {
        if (firstAutoEnrollCompletedAt != null) return false
        return initialReviewCompleted || bypassInitialReviewGate
    }

    /**
     * Asks for a retry only after completion, when a person-share rule still has no visible
     * members.
     */
    fun shouldRetryEmptyPersonShare(
        firstAutoEnrollCompletedAt: Long?,
        isPersonShareRule: Boolean,
        hasVisibleMembers: Boolean,
    ): Boolean =
        firstAutoEnrollCompletedAt != null &&
            isPersonShareRule &&
            !hasVisibleMembers
}
