/*
 * Defines the four display stages of foreground library indexing; only Preparing and Scanning
 * carry item counts.
 */
package com.sysatra.app.indexing

sealed class LibraryIndexForegroundPhase {
    data class Preparing(val total: Int) : LibraryIndexForegroundPhase()
    data class Scanning(val processed: Int, val total: Int) : LibraryIndexForegroundPhase()
    data object Organizing : LibraryIndexForegroundPhase()
    data object Finishing : LibraryIndexForegroundPhase()
}
