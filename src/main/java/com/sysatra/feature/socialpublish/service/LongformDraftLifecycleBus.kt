/*
 * Broadcasts payload-free longform draft change signals from any caller to every current
 * collector.
 */
package com.sysatra.feature.socialpublish.service

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class LongformDraftLifecycleBus @Inject constructor() {

    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val events: SharedFlow<Unit> = _events.asSharedFlow()

    fun notifyChanged() {
        // Never suspends; signals are lost without collectors or once eight are buffered.
        _events.tryEmit(Unit)
    }
}
