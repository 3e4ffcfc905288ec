/*
 * Singleton hub where producers post album lifecycle events without suspending and collectors
 * subscribe through a read-only flow.
 */
package com.sysatra.core.datastore

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Broadcasts shared-album lifecycle changes. */
@Singleton
class AlbumLifecycleEventBus @Inject constructor() {
    /**
     * There is no replay, so events posted while nobody collects are not kept. Up to 8 extra
     * events can wait for slow collectors.
     */
    private val _events = MutableSharedFlow<AlbumLifecycleEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<AlbumLifecycleEvent> = _events.asSharedFlow()

    fun tryEmit(event: AlbumLifecycleEvent) {
        // Does not suspend, and its boolean result is ignored, so an event is discarded when the
        // buffer is full.
        _events.tryEmit(event)
    }
}
