package com.sysatra.feature.widget

import android.content.Context
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent

class SysaTraFeedWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode = SizeMode.Single

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val t0 = System.nanoTime()
        // Loaded once before provideContent, so the logged time covers only the feed load and not
        // composition.
        val view = WidgetFeedGlanceLoader.load(context, id)
        // Integer division truncates, so 2_999_999 ns logs as 2 ms.
        val loadMs = (System.nanoTime() - t0) / 1_000_000
        Log.i(
            "FNWidget",
            "provideGlance id=${view.appWidgetId} page=${view.pageIndex}/${view.pageCount} loadMs=$loadMs",
        )
        provideContent {
            SysaTraFeedContent(view)
        }
    }
}
