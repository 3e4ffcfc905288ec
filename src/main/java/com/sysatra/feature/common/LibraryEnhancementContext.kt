package com.sysatra.feature.common

data class LibraryEnhancementContext(
    val prefs: LibraryAnalysisPreferences.Snapshot = LibraryAnalysisPreferences.Snapshot(),
    val contentReady: Boolean = false
) {
    companion object {
        /**
         * Shared all-default instance: default preferences snapshot with contentReady false.
         */
        val none: LibraryEnhancementContext = LibraryEnhancementContext()
    }
}
