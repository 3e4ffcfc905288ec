/*
 * Renders a Tianditu tile map in Compose. A camera is taken from the `camera` argument, or fitted
 * to the point set once the viewport has been measured, and that single camera value decides which
 * tiles cover the view and where markers and polylines are projected on screen. Tile fetching is
 * keyed by a string signature of style, tile zoom and covering tile indices. The callback given to
 * `ensureVisible` bumps a counter that rebuilds the bitmap snapshot, so new tiles appear. Gestures
 * write the shared `center` state, which flows through the same path and is reported through
 * `onCameraChange`.
 */
package com.sysatra.feature.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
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
import com.sysatra.core.common.Config
import com.sysatra.core.design.theme.SysaTraColors
import kotlinx.coroutines.delay
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.roundToInt

// 天地图瓦片地图组件：按点集求相机、拉取覆盖视口的瓦片，并在瓦片之上画折线与标记；
// interactive 时支持捏合缩放与拖动平移。没有瓦片时仍按相机画出标记与折线。
@Composable
fun TiandituMap(
    points: List<TiandituPoint>,
    modifier: Modifier = Modifier,
    markers: List<TiandituMarker> = emptyList(),
    polylines: List<TiandituPolyline> = emptyList(),
    /** 是否允许捏合拖拽。 */
    interactive: Boolean = true,
    /** 点中标记回调，多个命中时取最上层（列表最后）者。null 时不检测点击。 */
    onMarkerClick: ((id: String) -> Unit)? = null,
    style: Config.MemoirTiandituStyle = Config.memoirTiandituStyle,
    /** 按点集与视口宽高求初始相机。 */
    fit: (List<TiandituPoint>, Int, Int) -> TiandituCamera? = TiandituTiles::fit,
    /** 初始相机：非 null 时在视口就绪后采用一次，不再按点集求解。 */
    camera: TiandituCamera? = null,
    /** 相机变化上报。 */
    onCameraChange: ((TiandituCamera) -> Unit)? = null,
) {
    val context = LocalContext.current
    // The key is read once per context. A blank key skips fitting, tile fetching and the
    // attribution, but a camera passed in is still adopted and markers are still drawn.
    val tk = remember(context) { TiandituKey.from(context) }
    // Joins the coordinates into a string such as "30.0,120.0, 31.0,121.0", so the fit effect
    // reruns only when the coordinates themselves change.
    val pointsKey = remember(points) { points.joinToString { "${it.latitude},${it.longitude}" } }

    // 当前相机：由初始化与手势写入。
    var center: TiandituCamera? by remember { mutableStateOf(null) }
    // Starts at zero, so every effect below returns early until `onSizeChanged` reports a positive
    // size.
    var frameSize: IntSize by remember { mutableStateOf(IntSize.Zero) }
    /** 初始相机是否已被采用。 */
    var initialized by remember { mutableStateOf(false) }

    // 本次组合所用的相机，瓦片覆盖与标记投影共用这一份。
    val rendered = center

    // 按点集与视口求初始相机；tk 为空时跳过，tk 变化后重跑。
    LaunchedEffect(pointsKey, frameSize, tk, camera) {
        // Before layout there is no viewport to fit against or cover with tiles.
        if (frameSize.width <= 0 || frameSize.height <= 0) return@LaunchedEffect
        if (camera != null) {
            // Once `initialized` is true, a different non-null camera passed later is also
            // ignored, until `camera` first becomes null and resets the flag.
            if (!initialized) { center = camera; initialized = true } // 传入相机只采用一次
            return@LaunchedEffect
        }
        // 无初始相机：按点集重新求解。
        initialized = false
        // This reruns on every size or point change, replacing any camera set by gestures. If
        // `fit` returns null, `center` becomes null and nothing is drawn.
        if (tk.isNotBlank() && points.isNotEmpty()) center = fit(points, frameSize.width, frameSize.height)
    }

    // Fires each time the camera value changes, which includes every gesture frame.
    LaunchedEffect(rendered) {
        rendered?.let { onCameraChange?.invoke(it) }
    }

    // 当前相机覆盖的瓦片签名；签名变化时重新拉取瓦片。
    val coveringSig = remember(rendered, frameSize, tk, style, interactive) {
        // An empty signature means the fetch effect below does nothing.
        val camera = rendered ?: return@remember ""
        if (frameSize.width <= 0 || tk.isBlank()) return@remember ""
        // The last argument is 1 when interactive and 0 otherwise. `ensureVisible` gets the same
        // value, so the signature and the fetch describe the same tiles.
        val idx = TiandituTiles.covering(camera, frameSize.width, frameSize.height, if (interactive) 1 else 0)
        "${style.name}:${camera.tileZoom}:${idx.joinToString { "${it.x},${it.y}" }}"
    }
    // This counter exists only to invalidate `snap` when fetched tiles arrive.
    var tileEpoch by remember { mutableIntStateOf(0) }
    LaunchedEffect(coveringSig) {
        if (coveringSig.isEmpty()) return@LaunchedEffect
        // Reads the live state rather than `rendered`, because the effect may outlive the
        // composition it was launched from.
        val camera = center ?: return@LaunchedEffect
        if (tk.isBlank() || frameSize.width <= 0) return@LaunchedEffect
        val sn = TiandituClient.snapshotVisible(camera, frameSize.width, frameSize.height, style)
        // With no base tiles on screen yet, the fetch starts immediately instead of waiting.
        if (sn.base.isNotEmpty()) delay(70) // 已有瓦片可画时稍候；签名再变会取消本次拉取
        // Re-read after the delay, so the fetch uses the camera as it is once the wait ends.
        val latestCamera = center ?: return@LaunchedEffect
        // Each callback increments `tileEpoch`, which changes the `snap` key and recomposes with
        // the newly cached tiles.
        TiandituClient.ensureVisible(tk, latestCamera, frameSize.width, frameSize.height, style,
            if (interactive) 1 else 0,
        ) { tileEpoch++ }
    }
    // Rebuilt from what the client already holds whenever the camera, size, epoch or style
    // changes. Fetching happens only in the effect above.
    val snap = remember(rendered, frameSize, tileEpoch, style) {
        val camera = rendered ?: return@remember TiandituLayerBitmaps(emptyList(), emptyList())
        if (frameSize.width <= 0) return@remember TiandituLayerBitmaps(emptyList(), emptyList())
        TiandituClient.snapshotVisible(camera, frameSize.width, frameSize.height, style)
    }
    // The Android bitmaps are wrapped only when `snap` changes, not on every draw.
    val layers = remember(snap) { snap.base.map { (n, b) -> n to b.asImageBitmap() } }
    val annoLayers = remember(snap) { snap.anno.map { (n, b) -> n to b.asImageBitmap() } }

    // Writing `frameSize` here drives the fit, signature and snapshot keys.
    Box(modifier = modifier.onSizeChanged { frameSize = it }) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .clipToBounds()
                .let { base ->
                    if (!interactive) base
                    else base.pointerInput(Unit) {
                        // 拖动平移相机；捏合以手势中心为定点缩放，缩放级别限制在 3–18。
                        detectTransformGestures { centroid, pan, zoom, _ ->
                            val c = center ?: return@detectTransformGestures
                            // Pan is applied before zoom, so `zoomAt` works from the panned
                            // camera.
                            var next = TiandituTiles.pan(c, pan.x, pan.y)
                            if (zoom != 1f) {
                                // log2 turns the gesture's multiplicative scale into a zoom-level
                                // delta: a scale of 2 adds 1, and 0.5 subtracts 1. For example,
                                // 17.5 with scale 2 gives 18.5, which is clamped to 18.
                                val newZoom = (next.zoom + log2(zoom.toDouble())).coerceIn(3.0, 18.0)
                                next = TiandituTiles.zoomAt(
                                    next, size.width, size.height, centroid.x, centroid.y, newZoom,
                                )
                            }
                            // Writing `center` recomposes the map, which recomputes the tile
                            // signature and reports the camera change.
                            center = next
                        }
                    }
                }
                .pointerInput(markers, onMarkerClick) {
                    // 点击命中时取最后画的（最上层）标记。
                    val onClick = onMarkerClick ?: return@pointerInput
                    // The detector restarts when the marker list or the callback changes, so
                    // hit-testing uses the current markers.
                    detectTapGestures { tap ->
                        val c = center ?: return@detectTapGestures
                        // A tap hits when its distance to the projected marker centre is at most
                        // half the diameter. For example, a 40dp marker responds within 20dp.
                        val hit = markers.lastOrNull { marker ->
                            val (mx, my) = TiandituTiles.screenPoint(marker.longitude, marker.latitude, c, size.width, size.height)
                            val d = marker.diameter.toPx() / 2f
                            hypot(tap.x - mx, tap.y - my) <= d
                        }
                        hit?.let { onClick(it.id) }
                    }
                },
        ) {
            // The camera from the current composition is used, so tiles and overlays agree with
            // each other.
            val c = rendered ?: return@Canvas // 相机未就绪时不画
            drawTiandituTiles(layers, c)
            drawTiandituTiles(annoLayers, c) // 注记层画在底图之上、标记之下
            // Truncated to Int because `screenPoint` takes integer viewport sizes.
            val w = size.width.toInt()
            val h = size.height.toInt()
            // 折线：实线先画浅色描边，再画主色芯线；虚线只画芯线。
            polylines.forEach { line ->
                if (line.points.size < 2) return@forEach
                // The path is built in screen space on each draw, so pan and zoom reproject it.
                val pathObj = Path().apply {
                    line.points.forEachIndexed { i, p ->
                        val (sx, sy) = TiandituTiles.screenPoint(p.longitude, p.latitude, c, w, h)
                        if (i == 0) moveTo(sx, sy) else lineTo(sx, sy)
                    }
                }
                // The casing is drawn first so the core line covers its middle. With width 3.5dp
                // the casing is 6.5dp, leaving a 1.5dp rim on each side.
                if (!line.dashed) {
                    drawPath(
                        pathObj, RouteCasing,
                        style = Stroke(
                            width = line.width.toPx() * RouteCasingRatio,
                            cap = StrokeCap.Round, join = StrokeJoin.Round,
                        ),
                    )
                }
                // Dashes are 7dp on and 6dp off, with phase 0.
                val dash = if (line.dashed) PathEffect.dashPathEffect(
                    floatArrayOf(7.dp.toPx(), 6.dp.toPx()), 0f,
                ) else null
                drawPath(
                    pathObj,
                    SysaTraColors.primary.copy(alpha = 0.85f),
                    style = Stroke(
                        width = line.width.toPx(),
                        cap = StrokeCap.Round, join = StrokeJoin.Round, pathEffect = dash,
                    ),
                )
            }
            // 标记：有照片时画圆形缩略图并在右下角压序号，否则只画序号。画在瓦片与折线之上。
            markers.forEach { marker ->
                val (sx, sy) = TiandituTiles.screenPoint(marker.longitude, marker.latitude, c, w, h)
                val d = marker.diameter.toPx()
                val photo = marker.photo
                if (photo != null) {
                    val left = sx - d / 2f
                    val top = sy - d / 2f
                    // `save` and `restore` keep the oval clip to this photo only. Without
                    // `restore`, the badge and every later marker would be clipped too.
                    drawContext.canvas.save()
                    drawContext.canvas.clipPath(
                        Path().apply { addOval(Rect(left, top, left + d, top + d)) },
                    )
                    // The whole photo is scaled into a d×d square inside the clip.
                    drawImage(photo, dstOffset = IntOffset(left.roundToInt(), top.roundToInt()),
                        dstSize = IntSize(d.roundToInt(), d.roundToInt()))
                    drawContext.canvas.restore()
                    // 序号徽章压在照片右下角。
                    val badge = 16.dp.toPx()
                    // The badge centre sits 0.35 of the badge diameter inside the photo's
                    // bottom-right corner. With d = 40dp and a 16dp badge, that is 34.4dp from the
                    // photo's left and top edges.
                    drawOrdinalBadge(
                        Offset(left + d - badge * 0.35f, top + d - badge * 0.35f),
                        badge, marker.number, marker.visited, 9.sp.toPx(),
                    )
                } else {
                    // Without a photo, the badge takes the full marker diameter and is centred on
                    // the point.
                    drawOrdinalBadge(
                        Offset(sx, sy), d, marker.number, marker.visited, 12.sp.toPx(),
                    )
                }
            }
        }
        // 有 tk 时在左下角显示天地图署名。
        if (tk.isNotBlank()) {
            Text(
                text = stringResource(R.string.tianditu_attribution),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 8.dp, bottom = 6.dp),
                color = SysaTraColors.textTertiary.copy(alpha = 0.85f),
                fontSize = 9.sp,
            )
        }
    }
}

/** 实线路线下方的浅色描边色。 */
private val RouteCasing = Color(0xFFFBF8F4)

/** 描边宽与芯线宽之比。 */
private const val RouteCasingRatio = 1.8571428f

/**
 * 序号徽章：圆 + 居中序号；[visited] 为真时 primary 底白字，否则 surface 底加 primary 环与 primary 字。
 * 照片标记压其右下沿、纯序号标记居中。
 */
private fun DrawScope.drawOrdinalBadge(
    center: Offset, diameterPx: Float, number: Int, visited: Boolean, textSizePx: Float,
) {
    // The 1.5dp ring width is also used to inset the ring radius below.
    val strokePx = 1.5.dp.toPx()
    val radius = diameterPx / 2f
    if (visited) {
        drawCircle(SysaTraColors.primary, radius, center)
    } else {
        drawCircle(SysaTraColors.surface, radius, center)
        // The radius is reduced by half the stroke so the ring's outer edge lands exactly on
        // `radius`.
        drawCircle(SysaTraColors.primary, radius - strokePx / 2f, center, style = Stroke(strokePx))
    }
    // A native Paint is needed because the text is drawn through `nativeCanvas`. A new one is
    // created on each call.
    val paint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
        color = if (visited) android.graphics.Color.WHITE else SysaTraColors.primary.toArgb()
        this.textSize = textSizePx
        textAlign = android.graphics.Paint.Align.CENTER
        isFakeBoldText = true
    }
    // Ascent is negative and descent positive, so subtracting their average centres the glyphs
    // vertically. For example, ascent −10 and descent 3 place the baseline at y + 3.5.
    val baseline = center.y - (paint.ascent() + paint.descent()) / 2f
    drawContext.canvas.nativeCanvas.drawText(number.toString(), center.x, baseline, paint)
}

/** 把每枚可见瓦片按相机投影定位绘出；放大超过约 1.15 倍时用 Medium 过滤，否则用 Low。 */
private fun DrawScope.drawTiandituTiles(tiles: List<Pair<TiandituTile, ImageBitmap>>, camera: TiandituCamera) {
    val cw = size.width.roundToInt()
    val ch = size.height.roundToInt()
    tiles.forEach { (tile, bmp) ->
        val rect = TiandituTiles.tileScreenRect(tile, camera, cw, ch)
        // Each tile is drawn at least one pixel wider and taller than its rounded-up rect, so
        // neighbouring tiles overlap instead of leaving a rounding gap.
        val w = max(ceil(rect.width).toInt(), 1) + 1
        val h = max(ceil(rect.height).toInt(), 1) + 1
        drawImage(
            image = bmp,
            dstOffset = IntOffset(rect.left.roundToInt(), rect.top.roundToInt()),
            dstSize = IntSize(w, h),
            filterQuality = if (rect.width > 256 * 1.15) FilterQuality.Medium else FilterQuality.Low,
        )
    }
}
