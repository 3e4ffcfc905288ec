/*
 * Builds the click actions the feed widget uses for paging and reactions. Each action sends an
 * explicit broadcast to WidgetPageReceiver or WidgetReactionReceiver, with the ids carried as
 * extras.
 */
package com.sysatra.feature.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.glance.action.Action
import androidx.glance.appwidget.action.actionSendBroadcast

/** Broadcast action builders for widget interactions. */
object WidgetFeedActions {
    const val ACTION_PAGE = "com.sysatra.feature.widget.action.PAGE"
    const val ACTION_REACT = "com.sysatra.feature.widget.action.REACT"
    const val EXTRA_APP_WIDGET_ID = "appWidgetId"
    const val EXTRA_ALBUM_ID = "albumId"
    const val EXTRA_DELTA = "delta"
    const val EXTRA_PHOTO_ID = "photoId"
    const val EXTRA_PRESET = "preset"

    fun page(
        context: Context,
        appWidgetId: Int,
        albumId: String,
        delta: Int,
    ): Action {
        val intent = Intent(ACTION_PAGE).apply {
            setClass(context, WidgetPageReceiver::class.java)
            // Intent.filterEquals ignores extras, so this data URI gives each widget, album and
            // delta combination its own distinct intent. Without it, pending intents built for
            // different widgets could be treated as the same one.
            data = Uri.parse("sysatra-widget://page/$appWidgetId/$albumId/$delta")
            putExtra(EXTRA_APP_WIDGET_ID, appWidgetId)
            putExtra(EXTRA_ALBUM_ID, albumId)
            putExtra(EXTRA_DELTA, delta)
        }
        return actionSendBroadcast(intent)
    }

    fun react(
        context: Context,
        appWidgetId: Int,
        albumId: String,
        photoId: String,
        preset: String,
    ): Action {
        val intent = Intent(ACTION_REACT).apply {
            setClass(context, WidgetReactionReceiver::class.java)
            // The same holds here: the photo id and preset in the path keep each reaction button's
            // intent distinct.
            data = Uri.parse("sysatra-widget://react/$appWidgetId/$albumId/$photoId/$preset")
            putExtra(EXTRA_APP_WIDGET_ID, appWidgetId)
            putExtra(EXTRA_ALBUM_ID, albumId)
            putExtra(EXTRA_PHOTO_ID, photoId)
            putExtra(EXTRA_PRESET, preset)
        }
        return actionSendBroadcast(intent)
    }
}
