package com.sysatra.feature.common

/** UX outcome when the user picks videos for a shared album. */
object ShareVideoDisclosurePolicy {

    sealed class Outcome {
        /** No videos in the batch — hide the disclosure. */
        data object None : Outcome()
        /** Videos are local-only — either the user toggled sync off or nothing was eligible. */
        data class LocalOnly(val count: Int) : Outcome()
        /** Eligible videos will upload for collaborator sync. */
        data class Synced(val count: Int) : Outcome()
    }

    /**
     * A null includeVideo counts as sync on, and only an explicit false forces local-only.
     * LocalOnly reports every video; Synced reports only the eligible ones.
     */
    fun outcome(videoCount: Int, eligibleCount: Int, includeVideo: Boolean?): Outcome {
        if (videoCount <= 0) return Outcome.None
        return if (includeVideo == false || eligibleCount <= 0) {
            Outcome.LocalOnly(videoCount)
        } else {
            Outcome.Synced(eligibleCount)
        }
    }
}
