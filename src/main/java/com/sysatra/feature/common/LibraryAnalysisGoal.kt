/*
 * Enumerates the two analysis goals; other flips People to Photos and back.
 */
package com.sysatra.feature.common

enum class LibraryAnalysisGoal {
    People,
    Photos,
    ;

    val other: LibraryAnalysisGoal
        get() = when (this) {
            People -> Photos
            Photos -> People
        }
}
