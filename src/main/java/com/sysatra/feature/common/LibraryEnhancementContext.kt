package com.sysatra.feature.common

data class LibraryEnhancementContext(
    val prefs: LibraryAnalysisPreferences.Snapshot = LibraryAnalysisPreferences.Snapshot(),
    val m2Ready: Boolean = false
) {
    companion object {
        /**
         * Shared all-default instance: default preferences snapshot with m2Ready false.
         */
        val none: LibraryEnhancementContext = LibraryEnhancementContext()
    }
}
