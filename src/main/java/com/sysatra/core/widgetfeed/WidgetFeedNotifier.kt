/*
 * Finds the widget instances placed for the feed receiver and, when any exist, sends that receiver
 * an update broadcast listing their ids; placedAppWidgetIds returns the same lookup. A failing
 * lookup yields an empty array, so both methods report no widgets instead of throwing.
 */
package com.sysatra.core.widgetfeed

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Triggers platform widget refresh. */
@Singleton
class WidgetFeedNotifier @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    fun notifyWidgets() {
        val manager = AppWidgetManager.getInstance(context) ?: return
        val receiver = ComponentName(context.packageName, FEED_RECEIVER_CLASS)
        val ids = runCatching { manager.getAppWidgetIds(receiver) }.getOrDefault(intArrayOf())
        // With no placed widgets nothing is broadcast.
        if (ids.isEmpty()) return
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
            // The explicit component aims the broadcast at the feed receiver only.
            component = ComponentName(context.packageName, FEED_RECEIVER_CLASS)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        context.sendBroadcast(intent)
    }

    fun placedAppWidgetIds(): IntArray {
        val manager = AppWidgetManager.getInstance(context) ?: return intArrayOf()
        val receiver = ComponentName(context.packageName, FEED_RECEIVER_CLASS)
        return runCatching { manager.getAppWidgetIds(receiver) }.getOrDefault(intArrayOf())
    }

    private companion object {
        /**
         * The receiver is referenced by name only, so renaming it means changing this string.
         */
        const val FEED_RECEIVER_CLASS = "com.sysatra.feature.widget.SysaTraFeedWidgetReceiver"
    }
}
