/*
 * Holds two flags for the Photos timeline and combines them into isWatchingPhotos. Only changes to
 * the active flag are published through activeFlow; the covered flag is read on demand.
 */
package com.sysatra.feature.common

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Tracks whether the Photos timeline is active and not covered by Organizing. */
object TimelineAttentionGate {
    @Volatile
    var isPhotosTimelineActive: Boolean = false
        set(value) {
            field = value
            activeState.value = value
        }

    @Volatile
    var isCoveredByOrganizing: Boolean = false

    val isWatchingPhotos: Boolean
        get() = isPhotosTimelineActive && !isCoveredByOrganizing

    private val activeState = MutableStateFlow(false)
    val activeFlow: StateFlow<Boolean> = activeState.asStateFlow()
}
