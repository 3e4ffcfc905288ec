/*
 * Broadcasts UnconfirmedAssetsNeedIndexing events through a non-suspending call, reaching only the
 * collectors present when each event is emitted.
 */
package com.sysatra.core.datastore

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

@Singleton
class UnconfirmedAssetsNeedIndexingEventBus @Inject constructor() {
    /**
     * With no replay, late subscribers never see past events. Up to 8 events are buffered for slow
     * collectors, and once the buffer is full tryEmit drops the event.
     */
    private val _events = MutableSharedFlow<UnconfirmedAssetsNeedIndexing>(
        replay = 0,
        extraBufferCapacity = 8,
    )
    val events: SharedFlow<UnconfirmedAssetsNeedIndexing> = _events.asSharedFlow()

    fun tryEmit(
        mediaIds: List<Long>,
        albumId: String = "",
        rememberForManualEnroll: Boolean = false,
    ) {
        // An empty id list returns before anything is emitted.
        if (mediaIds.isEmpty()) return
        _events.tryEmit(
            UnconfirmedAssetsNeedIndexing(
                mediaIds = mediaIds,
                albumId = albumId,
                rememberForManualEnroll = rememberForManualEnroll,
            ),
        )
    }
}
