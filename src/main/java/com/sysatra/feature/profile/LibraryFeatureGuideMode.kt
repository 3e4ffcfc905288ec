package com.sysatra.feature.profile

import com.sysatra.feature.common.LibraryAnalysisGoal

/** Launch mode of the library feature guide. */
sealed class LibraryFeatureGuideMode {
    /** Guide prepared for a specific analysis goal. */
    data class Prepare(val goal: LibraryAnalysisGoal) : LibraryFeatureGuideMode()

    /** Guide shown again without a specific goal. */
    data object Replay : LibraryFeatureGuideMode()
}
