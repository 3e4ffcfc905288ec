/*
 * Builds the render snapshot for one home-screen widget: it resolves the album placed on that
 * widget, reads its manifest through WidgetFeedStore, orders entries for rotation, picks the
 * current page and overlays live reactions on that entry. It then adds a thumbnail content URI, a
 * deep link and the launcher-reported size. load only maps a GlanceId to an app widget id and
 * delegates to loadForAppWidgetId. resolveDisplayMaxPx turns the widget's larger side into a
 * clamped pixel limit for thumbnail decoding.
 */
package com.sysatra.feature.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import com.sysatra.core.widgetfeed.WidgetDeepLink
import com.sysatra.core.widgetfeed.WidgetFeedPresentation
import com.sysatra.core.widgetfeed.WidgetFeedStore
import kotlin.math.roundToInt

/** 读取小组件当前页的渲染快照。 */
object WidgetFeedGlanceLoader {

    private const val TAG = "FNWidget"

    fun load(
        context: Context,
        glanceId: GlanceId,
    ): WidgetFeedGlanceSnapshot {
        // If the Glance lookup throws, the id becomes INVALID_APPWIDGET_ID, which later makes both
        // size values fall back to 250dp.
        val appWidgetId =
            runCatching { GlanceAppWidgetManager(context).getAppWidgetId(glanceId) }
                .getOrDefault(AppWidgetManager.INVALID_APPWIDGET_ID)
        return loadForAppWidgetId(context.applicationContext, appWidgetId)
    }

    fun loadForAppWidgetId(
        context: Context,
        appWidgetId: Int,
    ): WidgetFeedGlanceSnapshot {
        val ctx = context.applicationContext
        val store = WidgetFeedStore(ctx)
        val configuredAlbumId = store.placedAlbumId(appWidgetId)
        // A widget with no placed album passes an empty string, leaving resolveAlbumId to choose
        // the album.
        val albumId = store.resolveAlbumId(configuredAlbumId.orEmpty())
        val manifest = store.readManifest(albumId)
        val albumName = manifest?.albumName?.takeIf { it.isNotBlank() } ?: "滚动相册"
        // A missing manifest yields an empty list, so pageCount is 0, currentEntry is null and no
        // thumbnail or reactions are read.
        val entries = WidgetFeedPresentation.rotationOrder(manifest?.entries.orEmpty())
        val firstFp = entries.firstOrNull()?.fingerprintId
        val pageCount = entries.size
        // getOrNull on the next line tolerates any index outside 0 until pageCount, leaving photo
        // null instead of throwing.
        val pageIndex = store.currentPageIndex(albumId, firstFp, pageCount)
        val currentEntry = entries.getOrNull(pageIndex)
        val fp = currentEntry?.fingerprintId
        val photo = currentEntry?.let { entry ->
            val live = fp?.let { store.latestReactions(albumId, it) }
            if (live != null) entry.copy(latestReactions = live) else entry
        }
        // resolveDisplayMaxPx reads the launcher options itself, so options are read twice per
        // load.
        val maxPx = resolveDisplayMaxPx(ctx, appWidgetId)
        val (widgetWidthDp, widgetHeightDp) = resolveWidgetSizeDp(ctx, appWidgetId)
        val thumbFile = photo?.let { store.thumbnailFile(it.thumbnailRelativePath) }
        val thumbnailUri = thumbFile?.let { WidgetThumbUri.contentUri(ctx, it) }
        Log.i(
            TAG,
            "thumb load id=$appWidgetId page=$pageIndex/$pageCount maxPx=$maxPx uri=${thumbnailUri != null}",
        )
        // Deep link priority is the current photo's, then the manifest's, then a generic link to
        // the album.
        val deepLink =
            photo?.deepLink
                ?: manifest?.deepLink
                ?: WidgetDeepLink.album(albumId)
        return WidgetFeedGlanceSnapshot(
            appWidgetId = appWidgetId,
            albumId = albumId,
            albumName = albumName,
            deepLink = deepLink,
            photo = photo,
            thumbnailUri = thumbnailUri,
            pageIndex = pageIndex,
            pageCount = pageCount,
            interactive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
            displayMaxPx = maxPx,
            widgetWidthDp = widgetWidthDp,
            widgetHeightDp = widgetHeightDp,
        )
    }

    internal fun resolveDisplayMaxPx(
        context: Context,
        appWidgetId: Int,
    ): Int {
        val (wDp, hDp) = resolveWidgetSizeDp(context, appWidgetId)
        val maxDp = maxOf(wDp, hDp)
        if (maxDp <= 0f) return WidgetThumbDecode.displayMaxPxCap
        val density = context.resources.displayMetrics.density
        // Example: a 320dp by 180dp widget at density 2.75 gives round(320 × 2.75) = 880px before
        // coerceDisplayMaxPx clamps it.
        return WidgetThumbDecode.coerceDisplayMaxPx((maxDp * density).roundToInt())
    }

    /** 读取启动器给出的尺寸（dp）；无法获取时回退为 250dp。 */
    private fun resolveWidgetSizeDp(
        context: Context,
        appWidgetId: Int,
    ): Pair<Float, Float> {
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return 250f to 250f
        }
        val options = runCatching {
            AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        }.getOrNull() ?: return 250f to 250f

        val minW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        val maxW = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
        val minH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
        val maxH = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
        // Each axis takes the larger of min and max; for example minW 180 and maxW 320 give 320,
        // and both 0 fall back to 250.
        val wDp = maxOf(minW, maxW).toFloat()
        val hDp = maxOf(minH, maxH).toFloat()
        return (if (wDp > 0f) wDp else 250f) to
            (if (hDp > 0f) hDp else 250f)
    }
}
