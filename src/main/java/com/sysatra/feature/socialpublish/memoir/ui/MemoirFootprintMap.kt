/*
 * Shows a fixed-height rounded map card for a list of city stops, picking the map backend from
 * Config and drawing nothing inside the card when the list is empty. On the Amap path, one
 * TextureMapView is kept per context and driven through resume, pause and destroy by a lifecycle
 * observer. The AndroidView update block redraws it on each recomposition. Every redraw clears the
 * map, then adds a route line, one shared pin per stop and labels for the stops chosen by
 * memoirFootprintLabelIndices, and fits the camera. The pin bitmap lives as long as the map view
 * and is recycled with it on dispose.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.maps.model.TextOptions
import com.sysatra.core.common.Config
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.socialpublish.R
import com.sysatra.feature.socialpublish.memoir.domain.FootprintCityStop
import com.sysatra.feature.socialpublish.memoir.domain.MemoirCityShortName
import java.util.Locale

private val MapBackdrop = Color(0xFFF4F1E8)

@Composable
fun MemoirFootprintMap(
    stops: List<FootprintCityStop>,
    modifier: Modifier = Modifier,
) {
    val desc = stringResource(R.string.memoir_timeline_footprint_map)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MapBackdrop)
            .semantics { contentDescription = desc },
    ) {
        // With no stops the Box still shows the backdrop colour and keeps its content description,
        // but no map view is created.
        if (stops.isNotEmpty()) {
            when (Config.memoirMapProvider) {
                Config.MemoirMapProvider.Tianditu -> MemoirTiandituFootprintMap(stops, Modifier.fillMaxSize())
                Config.MemoirMapProvider.Amap -> MemoirAmapFootprintMap(stops, Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
fun MemoirAmapFootprintMap(
    stops: List<FootprintCityStop>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Taken once per composition, so labels keep the language that was active when the map was
    // first composed.
    val languageTags = remember { listOf(Locale.getDefault().toLanguageTag()) }
    val sdkKey = remember(context) { MemoirAmap.sdkKey(context).isNotBlank() }
    // With a blank key the composable returns before creating any view, so only the caller's
    // backdrop shows.
    if (!sdkKey) return

    Box(modifier = modifier) {
        val mapView = remember(context) {
            MemoirAmap.ensurePrivacyAgreed(context)
            TextureMapView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // The map view is created here rather than by the host, so onCreate runs before
                // the observer below calls onResume or onDestroy.
                onCreate(null)
            }
        }
        val pinIcon = remember(context) { cityPinDescriptor(context) }
        DisposableEffect(lifecycleOwner, mapView) {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> mapView.onResume()
                    // ON_STOP also pauses the map, so it stops drawing while hidden even if no
                    // ON_PAUSE arrives.
                    Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> mapView.onPause()
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                mapView.onResume()
            }
            // The observer is removed before onDestroy so no later lifecycle event can reach the
            // destroyed view. The pin descriptor shares the view's context key, so it is recycled
            // together with it.
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
                mapView.onPause()
                mapView.onDestroy()
                pinIcon.recycle()
            }
        }
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.map?.bindFootprint(stops, languageTags, pinIcon)
            },
        )
    }
}

private fun AMap.bindFootprint(
    stops: List<FootprintCityStop>,
    languageTags: List<String>,
    pinIcon: BitmapDescriptor,
) {
    uiSettings.isZoomControlsEnabled = false
    uiSettings.isCompassEnabled = false
    uiSettings.isScaleControlsEnabled = false
    uiSettings.isRotateGesturesEnabled = false
    uiSettings.isTiltGesturesEnabled = false
    uiSettings.isScrollGesturesEnabled = true
    uiSettings.isZoomGesturesEnabled = true
    uiSettings.setLogoBottomMargin(8)
    isMyLocationEnabled = false
    showIndoorMap(false)
    // Each recomposition calls this again, and clearing first stops markers, lines and labels from
    // piling up.
    clear()

    // Points line up index by index with stops, and the marker loop below relies on that for
    // points[index].
    val points = stops.map { MemoirAmap.gcjLatLng(it) }
    // A single stop gets only a pin, because a polyline needs at least two points.
    if (points.size >= 2) {
        addPolyline(
            PolylineOptions()
                .addAll(points)
                .color(SysaTraColors.primary.copy(alpha = 0.55f).toArgb())
                .width(8f)
                .lineJoinType(PolylineOptions.LineJoinType.LineJoinRound)
                .lineCapType(PolylineOptions.LineCapType.LineCapRound),
        )
    }

    val labelIndices = memoirFootprintLabelIndices(stops.size)
    stops.forEachIndexed { index, stop ->
        val point = points[index]
        addMarker(
            MarkerOptions()
                .position(point)
                .icon(pinIcon)
                .anchor(0.5f, 0.5f)
                .setFlat(true),
        )
        // For 12 stops the labelled indices are 0, 11, 2, 5 and 8, so the other seven pins carry
        // no text.
        if (index in labelIndices) {
            val label = MemoirCityShortName.displayName(stop.cityName, languageTags)
                ?: stop.cityName
            addText(
                TextOptions()
                    .position(point)
                    .text(label)
                    .fontSize(28)
                    .fontColor(SysaTraColors.textPrimary.toArgb())
                    .backgroundColor(0),
            )
        }
    }

    // With no points there is nothing to frame, so the camera stays where it is.
    if (points.isEmpty()) return

    // The fit runs now and again once the map reports it has loaded. Each bind replaces the load
    // listener, so it always frames the latest points.
    val fitCamera = {
        when {
            points.size == 1 -> moveCamera(CameraUpdateFactory.newLatLngZoom(points.first(), 9.5f))
            else -> {
                val bounds = LatLngBounds.builder()
                points.forEach { bounds.include(it) }
                // 80 pixels of padding keep edge pins and their labels inside the card.
                moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80))
            }
        }
    }
    fitCamera()
    setOnMapLoadedListener { fitCamera() }
}

private fun cityPinDescriptor(context: Context): BitmapDescriptor {
    val density = context.resources.displayMetrics.density
    // At density 2.75 this is 49 px. The floor of 18 only applies when density is below 1.
    val sizePx = (18f * density).toInt().coerceAtLeast(18)
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val cx = sizePx / 2f
    val cy = sizePx / 2f
    val radius = 6.5f * density
    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SysaTraColors.primary.copy(alpha = 0.22f).toArgb()
    }
    // The glow radius is 9 × density, half of the 18 × density side, so the glow reaches the
    // bitmap edges and the white ring and dot sit inside it.
    canvas.drawCircle(cx, cy, radius + 2.5f * density, glowPaint)
    val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
    }
    canvas.drawCircle(cx, cy, radius + 1.6f * density, ringPaint)
    val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = SysaTraColors.primary.toArgb()
    }
    canvas.drawCircle(cx, cy, radius, dotPaint)
    return BitmapDescriptorFactory.fromBitmap(bitmap)
}

// Short trips label every stop; longer ones label the first, the last and three evenly spaced stops.
fun memoirFootprintLabelIndices(count: Int): Set<Int> {
    // A count of zero gives an empty set, and so does any negative count.
    if (count <= 8) return (0 until count).toSet()
    val last = count - 1
    val indices = linkedSetOf(0, last)
    // The step is a float so the three inner picks spread across the whole range. For count 12 the
    // step is 2.75, giving 2, 5 and 8.
    val step = last / 4f
    for (i in 1..3) {
        // The linked set drops any pick equal to an earlier one and keeps insertion order, with
        // the ends first.
        indices.add((i * step).toInt().coerceIn(0, last))
    }
    return indices
}
