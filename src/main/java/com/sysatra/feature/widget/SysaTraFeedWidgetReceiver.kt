/*
 * Connects the feed widget to Glance and clears the stored album choice of each deleted widget.
 */
package com.sysatra.feature.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import com.sysatra.core.widgetfeed.WidgetFeedStore

class SysaTraFeedWidgetReceiver : GlanceAppWidgetReceiver() {

    override val glanceAppWidget: GlanceAppWidget = SysaTraFeedWidget()

    /**
     * The placed album ids are removed before the superclass handles the deletion. The store is
     * built from the application context.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        val appCtx = context.applicationContext
        WidgetFeedStore(appCtx).removePlacedAlbumIds(appWidgetIds)
        super.onDeleted(context, appWidgetIds)
    }
}
