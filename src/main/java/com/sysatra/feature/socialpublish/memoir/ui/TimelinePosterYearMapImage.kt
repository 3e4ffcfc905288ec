/*
 * Builds the year-map image for a timeline poster from a list of city stops. make sizes the bitmap
 * from renderScale, then captures a basemap according to Config.memoirMapProvider: either stitched
 * Tianditu tiles or a screenshot of an off-screen TextureMapView. Each capture returns the stops'
 * screen positions in that bitmap's pixel space. When capture fails, positions come from a Web
 * Mercator fit instead. composite then layers background, basemap, veil, route, dots, optional
 * labels and attribution onto a new ARGB_8888 bitmap.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLngBounds
import com.sysatra.core.common.Config
import com.sysatra.feature.socialpublish.memoir.domain.FootprintCityStop
import com.sysatra.feature.socialpublish.memoir.domain.MemoirCityShortName
import com.sysatra.feature.socialpublish.memoir.domain.MemoirTiandituTiles
import com.sysatra.feature.socialpublish.memoir.domain.MemoirWebMercator
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterLayout
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearMapBlend
import com.sysatra.feature.socialpublish.memoir.domain.TimelinePosterYearMapRegion
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object TimelinePosterYearMapImage {
    private const val TAG = "MemoirPoster"
    /**
     * Bounds each basemap capture, including AMap setup, load and screenshot; on expiry the
     * capture yields null and make falls back to computed points.
     */
    private const val snapshotTimeoutMs = 8_000L
    /**
     * Extra wait after onMapLoaded before projecting stops and taking the screenshot, so the drawn
     * tiles and the measured points share one settled frame.
     */
    private const val tilesSettleMs = 450L

    /**
     * Points are in stop order and in the bitmap's pixel space; composite draws them straight over
     * the bitmap, so both must come from the same camera.
     */
    private data class CapturedBasemap(val bitmap: Bitmap, val points: List<Pair<Float, Float>>)

    /**
     * Returns null only for no stops or an unfittable region; otherwise a bitmap is returned even
     * when no basemap was captured. Example: renderScale 2 gives height 520 and width twice
     * TimelinePosterLayout.mapWidth.
     */
    suspend fun make(host: Context, stops: List<FootprintCityStop>, renderScale: Float): Bitmap? {
        if (stops.isEmpty()) return null
        val region = TimelinePosterYearMapRegion.fit(stops) ?: return null
        val layout = TimelinePosterLayout
        val mapHeight = 260f
        val width = (layout.mapWidth * renderScale).toInt().coerceAtLeast(1)
        val height = (renderScale * mapHeight).toInt().coerceAtLeast(1)
        val basemap = when (Config.memoirMapProvider) {
            Config.MemoirMapProvider.Tianditu -> captureTiandituBasemap(host, stops, width, height)
            Config.MemoirMapProvider.Amap -> captureAmapBasemap(host, stops, width, height)
        }
        /**
         * With no basemap the dots and route are still drawn, over the plain background, using
         * positions projected from the fitted region.
         */
        val points = basemap?.points ?: fallbackPoints(stops, region, width, height)
        /**
         * City labels are drawn only for Tianditu; for AMap the empty list makes composite skip
         * labelling.
         */
        val labeledStops = if (Config.memoirMapProvider == Config.MemoirMapProvider.Tianditu) stops else emptyList()
        return composite(basemap?.bitmap, points, width, height, labeledStops)
    }

    private suspend fun captureTiandituBasemap(
        host: Context,
        stops: List<FootprintCityStop>,
        width: Int,
        height: Int
    ): CapturedBasemap? {
        // A blank key skips the whole capture, so no tile requests are made.
        val key = MemoirTianditu.sdkKey(host).takeIf { it.isNotBlank() } ?: run {
            Log.w(TAG, "year map skipped: empty tianditu key")
            return null
        }
        // Points are projected from the same tile view that is stitched, so they line up with the
        // bitmap before it exists.
        val view = MemoirTiandituTiles.fit(stops, width, height) ?: return null
        val points = stops.map { stop ->
            MemoirTiandituTiles.screenPoint(stop.coordinate.longitude, stop.coordinate.latitude, view, width, height)
        }
        // A timeout and a null stitch result both end the capture with null.
        val snapshot = withTimeoutOrNull(snapshotTimeoutMs) {
            MemoirTiandituClient.stitch(key, view, width, height)
        }
        if (snapshot == null) {
            Log.w(TAG, "tianditu stitch empty")
            return null
        }
        return CapturedBasemap(snapshot, points)
    }

    private suspend fun captureAmapBasemap(
        host: Context,
        stops: List<FootprintCityStop>,
        width: Int,
        height: Int
    ): CapturedBasemap? {
        // The map view must be attached to an Activity's window, so a Context without one cannot
        // capture.
        val activity = MemoirAmap.findActivity(host) ?: run {
            Log.w(TAG, "year map skipped: no activity")
            return null
        }
        if (MemoirAmap.sdkKey(activity).isBlank()) {
            Log.w(TAG, "year map skipped: empty amap key")
            return null
        }
        // Runs on the main thread inside the timeout; when the timeout cancels it, the
        // cancellation handler in snapshotOnMain tears the view down.
        return withTimeoutOrNull(snapshotTimeoutMs) {
            withContext(Dispatchers.Main) {
                snapshotOnMain(activity, stops, width, height)
            }
        }
    }

    /**
     * Attaches a map view off-screen, frames the stops, waits for load plus tilesSettleMs,
     * projects the stops and screenshots. Every exit path resumes through finish, so the
     * continuation is resumed at most once.
     */
    private suspend fun snapshotOnMain(
        activity: Activity,
        stops: List<FootprintCityStop>,
        width: Int,
        height: Int
    ): CapturedBasemap? = suspendCancellableCoroutine { cont ->
        MemoirAmap.ensurePrivacyAgreed(activity)
        // Without a decor view there is nothing to attach the map to, so the result is null with
        // no view created.
        val decor = activity.window?.decorView as? ViewGroup ?: run {
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        val main = Handler(Looper.getMainLooper())
        val container = FrameLayout(activity)
        val view = TextureMapView(activity)
        // Guards finish against the screenshot callback, error paths and cancellation all trying
        // to complete; these run on the main thread.
        var finished = false
        fun cleanup() {
            // Drops the pending delayed screenshot runnable so it cannot touch a destroyed view.
            main.removeCallbacksAndMessages(null)
            // Each teardown step is wrapped separately so one failure does not skip the others.
            runCatching { view.onPause() }
            runCatching { view.onDestroy() }
            runCatching { (container.parent as? ViewGroup)?.removeView(container) }
        }
        fun finish(result: CapturedBasemap?) {
            if (finished) return
            finished = true
            cleanup()
            if (cont.isActive) cont.resume(result)
        }
        // The cancellation handler may run on another thread, so completion is posted to the main
        // handler.
        cont.invokeOnCancellation {
            main.post {
                if (!finished) finish(null)
            }
        }
        // Keep the map off-screen while it renders.
        val lp = FrameLayout.LayoutParams(width, height).apply {
            gravity = Gravity.TOP or Gravity.START
            // A negative margin equal to the width shifts the container exactly its own width
            // left, keeping full layout size with no visible pixel.
            leftMargin = -width
            topMargin = 0
        }
        try {
            decor.addView(container, lp)
            container.addView(view, ViewGroup.LayoutParams(width, height))
            // onCreate and onResume must precede use of view.map; cleanup reverses them with
            // onPause and onDestroy.
            view.onCreate(null)
            view.onResume()
            val map: AMap? = view.map
            if (map == null) {
                finish(null)
                return@suspendCancellableCoroutine
            }
            // Controls are switched off so no widgets appear in the screenshot.
            map.uiSettings.apply {
                isZoomControlsEnabled = false
                isCompassEnabled = false
                isScaleControlsEnabled = false
                isRotateGesturesEnabled = false
                isTiltGesturesEnabled = false
                isScrollGesturesEnabled = false
                isZoomGesturesEnabled = false
            }
            map.isMyLocationEnabled = false
            map.showIndoorMap(false)
            map.showBuildings(false)
            map.mapType = AMap.MAP_TYPE_NORMAL

            val latLngs = stops.map(MemoirAmap::gcjLatLng)
            // Padding is 12% of the shorter side, at least 24 px: 600x520 gives 62.
            val padding = (min(width, height) * 0.12f).toInt().coerceAtLeast(24)
            // A single stop gives bounds with no extent, so the camera centres on it at fixed zoom
            // 9.5.
            if (latLngs.size == 1) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngs.first(), 9.5f))
            } else {
                val bounds = LatLngBounds.builder().apply { latLngs.forEach { include(it) } }.build()
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding))
            }

            map.setOnMapLoadedListener(object : AMap.OnMapLoadedListener {
                override fun onMapLoaded() {
                    main.postDelayed({
                        if (finished) return@postDelayed
                        // Projection happens after the settle delay, so the points match the
                        // camera in the screenshot.
                        val points = latLngs.map { ll ->
                            val point = map.projection.toScreenLocation(ll)
                            point.x.toFloat() to point.y.toFloat()
                        }
                        map.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                            override fun onMapScreenShot(bitmap: Bitmap?) {
                                // The one-argument callback forwards to the status variant,
                                // passing 1 when a bitmap exists and 0 otherwise.
                                onMapScreenShot(bitmap, if (bitmap != null) 1 else 0)
                            }

                            override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
                                // A null or zero-sized screenshot finishes with null, so make uses
                                // fallback points.
                                if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
                                    Log.w(TAG, "amap screenshot empty status=$status")
                                    finish(null)
                                } else {
                                    finish(CapturedBasemap(bitmap, points))
                                }
                            }
                        })
                    }, tilesSettleMs)
                }
            })
        } catch (error: RuntimeException) {
            // Failures while creating the view or moving the camera end the capture with null, and
            // cleanup removes the container.
            Log.e(TAG, "amap snapshot setup failed", error)
            finish(null)
        }
    }

    /**
     * Projects each stop to Web Mercator pixels at a zoom that fits the region, then shifts so the
     * region centre lands at the image centre. A stop at the centre maps to (width / 2, height /
     * 2).
     */
    private fun fallbackPoints(
        stops: List<FootprintCityStop>,
        region: TimelinePosterYearMapRegion.Fit,
        width: Int,
        height: Int
    ): List<Pair<Float, Float>> {
        val zoom = MemoirWebMercator.zoomToFit(region.longitudeDelta, region.latitudeDelta, width, height)
        val centerX = MemoirWebMercator.lngToPixelX(region.centerLongitude, zoom)
        val centerY = MemoirWebMercator.latToPixelY(region.centerLatitude, zoom)
        return stops.map { stop ->
            val px = (MemoirWebMercator.lngToPixelX(stop.coordinate.longitude, zoom) - centerX + width / 2.0).toFloat()
            val py = (MemoirWebMercator.latToPixelY(stop.coordinate.latitude, zoom) - centerY + height / 2.0).toFloat()
            px to py
        }
    }

    private fun composite(
        base: Bitmap?,
        points: List<Pair<Float, Float>>,
        width: Int,
        height: Int,
        labelStops: List<FootprintCityStop> = emptyList()
    ): Bitmap {
        // A new bitmap is created on each call, and the caller receives it.
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(0xFFFBF8F4.toInt())
        base?.let {
            canvas.drawBitmap(it, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null)
            // The basemap is recycled once drawn, so callers must not use it after composite.
            if (!it.isRecycled) it.recycle()
        }

        // A wash of the background colour at overlayOpacity softens the basemap under the route
        // and dots.
        val veil = Paint().apply {
            color = PosterPalette.withAlpha(0xFFFBF8F4.toInt(), TimelinePosterYearMapBlend.overlayOpacity)
            isAntiAlias = true
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), veil)

        // Sizes are given in layout units and scaled to pixels. A bitmap twice mapWidth wide gives
        // scale 2, so dots get a 14 px radius.
        val scale = width.toFloat() / TimelinePosterLayout.mapWidth
        // A route needs at least two points; it follows stop order and is drawn before the dots so
        // they sit on top.
        if (points.size >= 2) {
            val route = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFC4774A.toInt()
                style = Paint.Style.STROKE
                strokeWidth = 2.5f * scale
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
            val path = Path().apply {
                moveTo(points.first().first, points.first().second)
                for (i in 1 until points.size) {
                    lineTo(points[i].first, points[i].second)
                }
            }
            canvas.drawPath(path, route)
        }

        val dotRadius = 7f * scale
        val ringStroke = 2f * scale
        val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFC4774A.toInt()
            style = Paint.Style.FILL
        }
        val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = ringStroke
        }
        // The white ring uses the same radius as the fill, so its stroke straddles the dot's edge.
        points.forEach { (x, y) ->
            canvas.drawCircle(x, y, dotRadius, fill)
            canvas.drawCircle(x, y, dotRadius, ring)
        }

        // Labels need one stop per point; if the counts differ, no labels are drawn.
        if (labelStops.isNotEmpty() && labelStops.size == points.size) {
            val languages = listOf(Locale.getDefault().toLanguageTag())
            // Only the indices that memoirFootprintLabelIndices returns for this count get a
            // label.
            val labeledIndices = memoirFootprintLabelIndices(labelStops.size)
            val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFF2C2419.toInt()
                textSize = 11f * scale
                textAlign = Paint.Align.CENTER
            }
            // The halo is stroked first in the background colour so the text stays readable over
            // the map.
            val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = PosterPalette.withAlpha(0xFFFBF8F4.toInt(), 0.88f)
                textSize = text.textSize
                textAlign = Paint.Align.CENTER
                style = Paint.Style.STROKE
                strokeWidth = 3f * scale
            }
            // Labels sit with their baseline above the dot, at the dot radius plus 10 scaled
            // units.
            val gap = dotRadius + 10f * scale
            labelStops.forEachIndexed { index, stop ->
                if (index !in labeledIndices) return@forEachIndexed
                // Falls back to the raw city name when no short name is found.
                val label = MemoirCityShortName.displayName(stop.cityName, languages) ?: stop.cityName
                val (x, y) = points[index]
                canvas.drawText(label, x, y - gap, halo)
                canvas.drawText(label, x, y - gap, text)
            }
        }

        val credit = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = PosterPalette.withAlpha(0xFF9A8B7E.toInt(), 0.8f)
            textSize = 9f * scale
        }
        // Attribution is drawn in the bottom-left corner, inset 8 scaled units from each edge.
        canvas.drawText(
            TimelinePosterYearMapBlend.attribution,
            8f * scale,
            height.toFloat() - 8f * scale,
            credit
        )
        return output
    }
}
