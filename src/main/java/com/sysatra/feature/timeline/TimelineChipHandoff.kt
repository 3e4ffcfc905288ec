/*
 * Holds at most one pending chip in a process-wide StateFlow; request overwrites any chip not yet
 * consumed, and consume resets it to null.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TimelineChipHandoff {
    private val _pending = MutableStateFlow<TimelineLibraryChip?>(null)
    val pending: StateFlow<TimelineLibraryChip?> = _pending.asStateFlow()

    fun request(chip: TimelineLibraryChip) {
        _pending.value = chip
    }

    fun consume() {
        _pending.value = null
    }
}
