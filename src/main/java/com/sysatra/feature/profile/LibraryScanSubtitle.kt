/*
 * Subtitle states for a library scan. It can be not started, or scanning or paused with a stage
 * title resource, processed and total counts and an optional ETA. It can also be completed with an
 * indexed count.
 */
package com.sysatra.feature.profile

sealed class LibraryScanSubtitle {
    data object NotStarted : LibraryScanSubtitle()

    data class Scanning(
        val stageTitleRes: Int,
        val processed: Int,
        val total: Int,
        val eta: String?,
    ) : LibraryScanSubtitle()

    data class Paused(
        val stageTitleRes: Int,
        val processed: Int,
        val total: Int,
        val eta: String?,
    ) : LibraryScanSubtitle()

    data class CompletedIndexed(val count: Int) : LibraryScanSubtitle()
}
