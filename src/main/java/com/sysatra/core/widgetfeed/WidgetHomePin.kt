/*
 * Asks the launcher to pin the feed widget and attaches a broadcast callback carrying the album
 * id, so that the success receiver can bind the new widget to that album. It returns Requested
 * only when the launcher accepts the request. A missing manager, an unsupported launcher, a
 * refusal or a thrown error all return Unsupported.
 */
package com.sysatra.core.widgetfeed

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WidgetHomePin @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun request(albumId: String): WidgetHomePinResult {
        val manager = AppWidgetManager.getInstance(context)
            ?: return WidgetHomePinResult.Unsupported
        if (!manager.isRequestPinAppWidgetSupported) return WidgetHomePinResult.Unsupported

        val provider = ComponentName(
            context.packageName,
            "com.sysatra.feature.widget.SysaTraFeedWidgetReceiver",
        )
        val callback = Intent(context, WidgetHomePinSuccessReceiver::class.java)
            .putExtra(EXTRA_ALBUM_ID, albumId)
        // The request code comes from the album's hash code, so each album gets its own pending
        // intent. FLAG_UPDATE_CURRENT refreshes the extra on repeat requests, and FLAG_MUTABLE
        // lets the system add the widget id.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            albumId.hashCode(),
            callback,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        val accepted = runCatching {
            manager.requestPinAppWidget(provider, null, pendingIntent)
        }.getOrDefault(false)
        return if (accepted) WidgetHomePinResult.Requested else WidgetHomePinResult.Unsupported
    }

    companion object {
        const val EXTRA_ALBUM_ID = "album_id"
    }
}
