/*
 * Starts a dedicated HandlerThread, registers a ContentObserver on the probe's image Uri including
 * descendant Uris, and sends every change callback to DebouncedRunnable.schedule on that thread.
 */
package com.sysatra.feature.shared

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread

fun registerImageObserver(
    context: Context,
    probe: EventAlbumMediaStoreProbe,
    debounceMs: Long = 800L,
    onChange: () -> Unit,
): Pair<ContentObserver, HandlerThread> {
    val handlerThread = HandlerThread("event-album-auto-collect-ms")
    handlerThread.start()
    val handler = Handler(handlerThread.looper)
    val debounced = DebouncedRunnable(handler, debounceMs, onChange)
    val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            debounced.schedule()
        }

        override fun onChange(selfChange: Boolean, uri: Uri?) {
            debounced.schedule()
        }
    }
    context.contentResolver.registerContentObserver(probe.imageContentUri(), true, observer)
    // Nothing here unregisters the observer or quits the thread, so the caller owns both.
    return Pair(observer, handlerThread)
}
