/*
 * Handles the pin callback. When the intent has a nonzero widget id and a non-blank album id, it
 * records that album for the widget and refreshes the widgets.
 */
package com.sysatra.core.widgetfeed

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WidgetHomePinSuccessReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val widgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) ?: 0
        val albumId = intent?.getStringExtra(WidgetHomePin.EXTRA_ALBUM_ID).orEmpty()
        // Zero stands for no widget id, because it is the default when the extra is absent.
        if (widgetId == 0 || albumId.isBlank()) return
        val appContext = context.applicationContext!!
        WidgetFeedStore(appContext).setPlacedAlbumId(widgetId, albumId)
        WidgetFeedNotifier(appContext).notifyWidgets()
    }
}
