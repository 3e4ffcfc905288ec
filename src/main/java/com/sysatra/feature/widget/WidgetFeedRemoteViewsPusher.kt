/*
 * Renders one widget directly to RemoteViews and pushes it through AppWidgetManager. It loads the
 * snapshot, composes SysaTraFeedContent at the snapshot's dp size with the launcher's options,
 * calls updateAppWidget and logs the page, fingerprint and elapsed milliseconds.
 */
package com.sysatra.feature.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.glance.appwidget.ExperimentalGlanceRemoteViewsApi
import androidx.glance.appwidget.GlanceRemoteViews

/**
 * 用 [GlanceRemoteViews.compose] 生成 RemoteViews 后直接 [AppWidgetManager.updateAppWidget]。
 */
object WidgetFeedRemoteViewsPusher {

    private const val TAG = "FNWidget"

    @OptIn(ExperimentalGlanceRemoteViewsApi::class)
    suspend fun push(
        context: Context,
        appWidgetId: Int,
    ) {
        // An invalid id returns before any store reads or composition.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        val ctx = context.applicationContext
        val manager = AppWidgetManager.getInstance(ctx) ?: return
        val t0 = System.nanoTime()
        val snapshot = WidgetFeedGlanceLoader.loadForAppWidgetId(ctx, appWidgetId)
        val size = DpSize(
            Dp(snapshot.widgetWidthDp),
            Dp(snapshot.widgetHeightDp),
        )
        // If reading the options throws, an empty Bundle lets composition still proceed.
        val options = runCatching { manager.getAppWidgetOptions(appWidgetId) }.getOrNull() ?: Bundle()
        val remoteViews =
            GlanceRemoteViews().compose(ctx, size, appWidgetOptions = options) {
                SysaTraFeedContent(snapshot)
            }.remoteViews
        // updateAppWidget replaces the widget's whole view with this freshly composed one.
        manager.updateAppWidget(appWidgetId, remoteViews)
        Log.i(
            TAG,
            "pushed RemoteViews id=$appWidgetId page=${snapshot.pageIndex}/${snapshot.pageCount} " +
                "fp=${snapshot.photo?.fingerprintId} ms=${(System.nanoTime() - t0) / 1_000_000}",
        )
    }
}
