/*
 * Handles a widget page-step broadcast. It checks the widget id, album id and nonzero step, then
 * works off the main thread under a process-wide mutex: it reads the album manifest, orders the
 * entries for rotation, stores the new page position and redraws the widget. goAsync keeps the
 * broadcast alive until finish runs in the finally block.
 */
package com.sysatra.feature.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.sysatra.core.widgetfeed.WidgetFeedPresentation
import com.sysatra.core.widgetfeed.WidgetFeedStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WidgetPageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        if (intent.action != "com.sysatra.feature.widget.action.PAGE") return

        val pending = goAsync()
        val appContext = context.applicationContext
        val widgetId = intent.getIntExtra("appWidgetId", -1)
        val albumId = intent.getStringExtra("albumId").orEmpty()
        val delta = intent.getIntExtra("delta", 0)

        // Absent extras fall back to -1, empty or 0, so any missing value ends the broadcast here
        // without touching the store.
        if (widgetId < 0 || albumId.isBlank() || delta == 0) {
            pending.finish()
            return
        }

        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            try {
                // The mutex is held in the companion, so rapid taps are applied one at a time and
                // each sees the position the previous one stored.
                pageMutex.withLock {
                    val store = WidgetFeedStore(appContext)
                    val manifest = store.readManifest(albumId)
                    val entries = WidgetFeedPresentation.rotationOrder(manifest?.entries.orEmpty())
                    // With zero or one entry there is nothing to page to, so the redraw is skipped
                    // as well.
                    if (entries.size <= 1) {
                        return@withLock
                    }

                    val activePhotoId = entries.firstOrNull()?.fingerprintId
                    val newIndex =
                        store.applyPageDelta(
                            albumId = albumId,
                            delta = delta,
                            currentTop = activePhotoId,
                            count = entries.size,
                        )
                    Log.i(TAG, "page delta=$delta -> index=$newIndex count=${entries.size}")
                    runCatching {
                        WidgetFeedRemoteViewsPusher.push(appContext, widgetId)
                    }.onFailure { error ->
                        Log.w(TAG, "page push RemoteViews failed id=$widgetId", error)
                    }
                }
            } finally {
                // Runs on every path, including the early return and thrown exceptions.
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "FNWidget"
        private val pageMutex = Mutex()
    }
}
