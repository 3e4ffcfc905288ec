/*
 * Toggles the user's own preset reaction on a widget photo. After checking the extras, it works
 * off the main thread: it looks for an existing reaction with this preset and display name, queues
 * the add or removal in the outbox, applies it optimistically to the local feed, sends it directly
 * when a session exists, and redraws the widget. goAsync holds the broadcast open until finish
 * runs in the finally block.
 */
package com.sysatra.feature.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.sysatra.core.widgetfeed.WidgetFeedStore
import com.sysatra.core.widgetfeed.WidgetReactionDirectClient
import com.sysatra.core.widgetfeed.WidgetReactionRecord
import com.sysatra.core.widgetfeed.WidgetReactionTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WidgetReactionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        if (intent.action != "com.sysatra.feature.widget.action.REACT") return

        val pending = goAsync()
        val appContext = context.applicationContext
        val widgetId = intent.getIntExtra("appWidgetId", -1)
        val albumId = intent.getStringExtra("albumId").orEmpty()
        val photoId = intent.getStringExtra("photoId").orEmpty()
        val preset = intent.getStringExtra("preset").orEmpty()

        if (widgetId < 0 || albumId.isBlank() ||
            photoId.isBlank() || preset.isBlank()
        ) {
            pending.finish()
            return
        }

        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val store = WidgetFeedStore(appContext)
                val nowEpochSeconds = WidgetReactionTime.nowEpochSeconds()
                val displayName = store.apiSession()?.displayName
                // True means this tap undoes an existing reaction. The same flag drives the outbox
                // record, the local edit and the direct send, so all three agree. The display name
                // is null when no session is stored.
                val removed = store.ownReactionExists(albumId, photoId, preset, displayName)

                // The outbox entry is written before the optimistic edit and the network call, so
                // the change is queued even when no session exists.
                store.appendReactionToOutbox(
                    WidgetReactionRecord(
                        albumId = albumId,
                        photoId = photoId,
                        presetCode = preset,
                        timestamp = nowEpochSeconds,
                        remove = removed,
                    ),
                )
                if (removed) {
                    store.optimisticRemoveReaction(
                        albumId = albumId,
                        photoId = photoId,
                        presetCode = preset,
                        name = displayName,
                    )
                } else {
                    store.optimisticAppendReaction(
                        albumId = albumId,
                        photoId = photoId,
                        presetCode = preset,
                        name = displayName,
                        timestamp = nowEpochSeconds,
                    )
                }

                // The session is read again after the local writes. Without a session, the
                // reaction is only queued and applied locally.
                val session = store.apiSession()
                if (session != null) {
                    WidgetReactionDirectClient.send(
                        session = session,
                        albumId = albumId,
                        fingerprintId = photoId,
                        presetCode = preset,
                        remove = removed,
                    )
                }

                // A failed redraw is logged and not rethrown.
                runCatching {
                    WidgetFeedRemoteViewsPusher.push(appContext, widgetId)
                }.onFailure { error ->
                    Log.w(TAG, "react push RemoteViews failed id=$widgetId", error)
                }
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        private const val TAG = "FNWidget"
    }
}
