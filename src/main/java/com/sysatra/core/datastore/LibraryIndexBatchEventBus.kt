/*
 * Broadcasts batch events to collectors of events; with replay at zero, a collector sees only
 * events emitted after it subscribes.
 */
package com.sysatra.core.datastore

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class LibraryIndexBatchEventBus
    @Inject
    constructor() {
        private val _events =
            MutableSharedFlow<LibraryIndexBatchEvent>(
                replay = 0,
                extraBufferCapacity = 32,
            )

        val events: SharedFlow<LibraryIndexBatchEvent> = _events.asSharedFlow()

        // Never suspends: with no collectors the event is dropped, and once 32 events wait on a
        // slow collector, further emits fail and the event is lost.
        fun tryEmit(event: LibraryIndexBatchEvent) {
            _events.tryEmit(event)
        }
    }
