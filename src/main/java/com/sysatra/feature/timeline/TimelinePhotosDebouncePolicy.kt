/*
 * Holds debounce delays in milliseconds, one for indexing and one for scrolling.
 */
package com.sysatra.feature.timeline

internal object TimelinePhotosDebouncePolicy {
    const val indexingMs = 250L
    const val scrollMs = 350L
}
