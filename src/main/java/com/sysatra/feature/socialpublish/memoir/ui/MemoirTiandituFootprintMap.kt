/*
 * Draws a pannable, zoomable footprint map. It layers Tianditu base and annotation tiles, a
 * polyline through the stops in list order, a dot per stop and labels for selected stops. The
 * camera starts null and is set by fitting all stops once the box has a size and the key is
 * non-blank. Gestures then replace the camera. A key built from the visible tiles drives fetching
 * through MemoirTiandituClient. Each finished fetch bumps cacheEpoch, which rebuilds the bitmap
 * snapshot the Canvas draws.
 */
package com.sysatra.feature.socialpublish.memoir.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sysatra.core.design.theme.SysaTraColors
import com.sysatra.feature.map.TiandituCamera
import com.sysatra.feature.map.TiandituLayerBitmaps
import com.sysatra.feature.map.TiandituTile
import com.sysatra.feature.socialpublish.memoir.domain.FootprintCityStop
import com.sysatra.feature.socialpublish.memoir.domain.MemoirCityShortName
import com.sysatra.feature.socialpublish.memoir.domain.MemoirTiandituTiles
import com.sysatra.feature.socialpublish.R
import java.util.Locale
import kotlin.math.log2
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/** 足迹地图：用天地图瓦片绘制城市足迹路线、圆点与城市标注，支持平移和缩放。 */
@Composable
fun MemoirTiandituFootprintMap(
    stops: List<FootprintCityStop>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // A blank key skips the fit, tile fetching and the attribution text.
    val tk = remember(context) { MemoirTianditu.sdkKey(context) }
    val locales = remember { listOf(Locale.getDefault().toLanguageTag()) }
    // Gives the fit effect a key that changes only when a stop's cityKey or coordinates change.
    val stopsKey = remember(stops) {
        stops.joinToString { "${it.cityKey}:${it.coordinate.latitude}:${it.coordinate.longitude}" }
    }

    // Null until the first fit. Gestures and drawing both do nothing while it is null.
    var camera by remember { mutableStateOf<TiandituCamera?>(null) }
    var sizePx by remember { mutableStateOf(IntSize.Zero) }
    // Used only as a remember key: incrementing it forces layerBitmaps to be snapshotted again
    // after a fetch.
    var cacheEpoch by remember { mutableIntStateOf(0) }

    // Reruns when the stops, the size or the key change, so a resize re-fits and discards the
    // user's pan and zoom.
    LaunchedEffect(stopsKey, sizePx, tk) {
        if (tk.isBlank() || stops.isEmpty()) return@LaunchedEffect
        if (sizePx.width <= 0 || sizePx.height <= 0) return@LaunchedEffect
        camera = MemoirTiandituTiles.fit(stops, sizePx.width, sizePx.height)
    }

    // Depends only on the stop count, not on the stops' contents.
    val labelIndices = remember(stops.size) { memoirFootprintLabelIndices(stops.size) }

    // 以可见瓦片集合作为拉取键，集合不变时不重复拉取
    val fetchKey = remember(camera, sizePx, tk) {
        val c = camera
        if (c != null && tk.isNotBlank() && sizePx.width > 0) {
            // The key has the form "zoom:x,y, x,y". It is empty when there is no camera, key or
            // width, and the fetch effect treats empty as "skip".
            val tiles = MemoirTiandituTiles.covering(c, sizePx.width, sizePx.height, 1)
            "${c.tileZoom}:" + tiles.joinToString { "${it.x},${it.y}" }
        } else {
            ""
        }
    }

    // 已有缓存瓦片时稍等 70ms 再拉取可见范围，完成后刷新缓存版本
    LaunchedEffect(fetchKey) {
        if (fetchKey.isEmpty()) return@LaunchedEffect
        val c = camera ?: return@LaunchedEffect
        if (tk.isBlank() || sizePx.width <= 0) return@LaunchedEffect
        // When base tiles are already cached, the 70ms delay acts as a debounce. A fetchKey change
        // during a gesture cancels this effect inside delay, so intermediate tile sets are never
        // fetched. With an empty cache, the fetch starts at once.
        val instant = MemoirTiandituClient.snapshotVisible(c, sizePx.width, sizePx.height)
        if (instant.base.isNotEmpty()) {
            delay(70)
        }
        // Reads camera again after the delay, so the fetch uses the latest camera rather than the
        // captured c.
        val settled = camera ?: return@LaunchedEffect
        MemoirTiandituClient.ensureVisible(tk, settled, sizePx.width, sizePx.height)
        // Bumping the epoch makes the snapshot below pick up the newly fetched tiles.
        cacheEpoch += 1
    }

    // Rebuilt on every camera, size or epoch change. With no camera or no width it yields two
    // empty layers, so nothing is drawn.
    val layerBitmaps = remember(camera, sizePx, cacheEpoch) {
        val c = camera
        if (c != null && sizePx.width > 0) {
            MemoirTiandituClient.snapshotVisible(c, sizePx.width, sizePx.height)
        } else {
            TiandituLayerBitmaps(emptyList(), emptyList())
        }
    }
    // Converts the bitmaps once per snapshot instead of once per draw pass.
    val baseTiles = remember(layerBitmaps) {
        layerBitmaps.base.map { (tile, bmp) -> tile to bmp.asImageBitmap() }
    }
    val annoTiles = remember(layerBitmaps) {
        layerBitmaps.anno.map { (tile, bmp) -> tile to bmp.asImageBitmap() }
    }

    // Returns only after every remember and effect has run, so the composition keeps the same
    // calls whether or not stops is empty. An empty list shows nothing, not even attribution.
    if (stops.isEmpty()) return

    // The measured size feeds sizePx, which triggers both the fit and the fetch key.
    Box(modifier = modifier.onSizeChanged { sizePx = it }) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .pointerInput(Unit) {
                    // pointerInput(Unit) never restarts, but camera is read through state, so each
                    // event starts from the latest camera. Pan applies first, then zoom around the
                    // centroid. For example, a zoomFactor of 2 adds log2(2)=1, taking zoom 10 to
                    // 11. A factor of 0.5 at zoom 3.4 gives 2.4, which is clamped to 3.
                    detectTransformGestures { centroid, pan, zoomFactor, _ ->
                        var cam = camera ?: return@detectTransformGestures
                        cam = MemoirTiandituTiles.pan(cam, pan.x, pan.y)
                        if (zoomFactor != 1f) {
                            val logZoom = log2(zoomFactor.toDouble())
                            val nextZoom = (cam.zoom + logZoom).coerceIn(3.0, 18.0)
                            cam = MemoirTiandituTiles.zoomAt(
                                cam,
                                widthPx = size.width,
                                heightPx = size.height,
                                focusX = centroid.x,
                                focusY = centroid.y,
                                newZoom = nextZoom,
                            )
                        }
                        camera = cam
                    }
                },
        ) {
            val cam = camera ?: return@Canvas
            // Base tiles draw first so the annotation layer sits on top.
            drawTiles(baseTiles, cam)
            drawTiles(annoTiles, cam)

            // Each point is a pixel (x, y) pair, and its index matches the index of its stop.
            val points = stops.map { stop ->
                MemoirTiandituTiles.screenPoint(
                    stop.coordinate.longitude,
                    stop.coordinate.latitude,
                    cam,
                    size.width.toInt(),
                    size.height.toInt(),
                )
            }

            // A single stop draws no line.
            if (points.size >= 2) {
                val path = Path().apply {
                    moveTo(points[0].first.toFloat(), points[0].second.toFloat())
                    for (i in 1 until points.size) {
                        lineTo(points[i].first.toFloat(), points[i].second.toFloat())
                    }
                }
                drawPath(
                    path = path,
                    color = SysaTraColors.primary.copy(alpha = 0.55f),
                    style = Stroke(
                        width = 4.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
            }

            // Three concentric circles drawn in order: a translucent halo, a white ring, then the
            // solid core. Reversing the order would hide the smaller circles.
            val outerRadius = 10.dp.toPx()
            val innerRadius = 8.dp.toPx()
            val coreRadius = 6.5.dp.toPx()
            for (p in points) {
                val center = Offset(p.first.toFloat(), p.second.toFloat())
                drawCircle(
                    color = SysaTraColors.primary.copy(alpha = 0.22f),
                    radius = outerRadius,
                    center = center,
                )
                drawCircle(
                    color = Color.White,
                    radius = innerRadius,
                    center = center,
                )
                drawCircle(
                    color = SysaTraColors.primary,
                    radius = coreRadius,
                    center = center,
                )
            }

            // Text is drawn with an Android Paint on the native canvas. CENTER alignment centers
            // each label horizontally on its point.
            val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = SysaTraColors.textPrimary.toArgb()
                textSize = 11.sp.toPx()
                textAlign = Paint.Align.CENTER
            }
            val canvas = drawContext.canvas
            stops.forEachIndexed { index, stop ->
                if (index in labelIndices) {
                    // Falls back to the full city name when no short name is returned.
                    val name = MemoirCityShortName.displayName(stop.cityName, locales) ?: stop.cityName
                    val p = points[index]
                    // The y value is the text baseline, placed 12dp above the dot center, so the
                    // label clears the 10dp halo.
                    canvas.nativeCanvas.drawText(
                        name,
                        p.first.toFloat(),
                        p.second.toFloat() - 12.dp.toPx(),
                        labelPaint,
                    )
                }
            }
        }

        // Attribution is shown only when the key is set, the same condition under which tiles are
        // fetched.
        if (tk.isNotBlank()) {
            Text(
                text = stringResource(R.string.memoir_map_attribution_tianditu),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 8.dp, end = 0.dp, top = 0.dp, bottom = 6.dp),
                color = SysaTraColors.textTertiary.copy(alpha = 0.85f),
                fontSize = 9.sp,
            )
        }
    }
}

/**
 * Places each tile at its screen rect rounded to whole pixels. Width and height are kept at least
 * 1px, so very small tiles still draw. Rects wider than 294.4px use Medium filtering, and the rest
 * use Low.
 */
private fun DrawScope.drawTiles(
    tiles: List<Pair<TiandituTile, ImageBitmap>>,
    camera: TiandituCamera,
) {
    val vw = size.width.roundToInt()
    val vh = size.height.roundToInt()
    for ((tile, image) in tiles) {
        val rect = MemoirTiandituTiles.tileScreenRect(tile, camera, vw, vh)
        drawImage(
            image = image,
            dstOffset = IntOffset(
                rect.left.roundToInt(),
                rect.top.roundToInt(),
            ),
            dstSize = IntSize(
                rect.width.roundToInt().coerceAtLeast(1),
                rect.height.roundToInt().coerceAtLeast(1),
            ),
            filterQuality = if (rect.width > 294.4) FilterQuality.Medium else FilterQuality.Low,
        )
    }
}
