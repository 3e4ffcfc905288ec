/*
 * Counts from a finished scan; printReadyCount stays null unless supplied.
 */
package com.sysatra.feature.common

data class LibraryScanCompletionSnapshot(
    val processedCount: Int = 0,
    val printReadyCount: Int? = null,
    val duplicatePhotos: Int = 0,
    val screenshotCount: Int = 0
)
