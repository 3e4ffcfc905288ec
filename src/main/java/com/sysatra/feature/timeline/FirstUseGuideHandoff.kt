/*
 * Passes one pending first-use guide destination through a process-wide state flow; a new request
 * overwrites any unconsumed one, and consume resets it to null.
 */
package com.sysatra.feature.timeline

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds a requested first-use guide destination until it is consumed.
 */
object FirstUseGuideHandoff {
    private val _pending = MutableStateFlow<FirstUseGuideDestination?>(null)
    val pending: StateFlow<FirstUseGuideDestination?> = _pending.asStateFlow()

    fun request(destination: FirstUseGuideDestination) {
        _pending.value = destination
    }

    fun consume() {
        _pending.value = null
    }
}
