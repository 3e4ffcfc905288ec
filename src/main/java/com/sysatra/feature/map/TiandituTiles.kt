/*
 * Provides the tile math, camera conversions and DataServer tile URLs for a map built from
 * 256-pixel tiles. The camera functions (pan, zoomAt, fit, fitContent, fitRoute) each return a new
 * TiandituCamera, or null, by converting between longitude/latitude and world pixels at a zoom
 * through TiandituWebMercator. covering and tileScreenRect then turn a camera and viewport size
 * into the tiles to load and each tile's on-screen rectangle. tilesToDraw and nextFallbackTiles
 * share a parent walk limited to the tile plus four ancestors: the first picks loaded tiles to
 * paint, coarse first, and the second picks untried ancestors to request next. The object holds no
 * mutable state, and tile x may be any integer until wrapX folds it into range.
 */
package com.sysatra.feature.map

import com.sysatra.core.common.Config
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * 天地图瓦片数学、相机换算与 DataServer URL。
 */
object TiandituTiles {
    /**
     * covering, tileScreenRect and cameraForDeltas all treat this as the pixel edge of one tile at
     * that tile's own zoom.
     */
    const val tileSize = 256
    /**
     * zoomAt and cameraForDeltas clamp to minZoom..maxZoom; minZoom is also where parentOf stops
     * and where fit's search starts.
     */
    const val minZoom = 3
    const val maxZoom = 18

    /** [fit] 时的留白比例（相对短边）。 */
    const val fitPaddingFraction = 0.12f

    /** 沿 parent 回落时的最大步数。 */
    private const val fallbackAncestorSteps = 4

    /**
     * These strings go into the T query parameter of dataServerUrl unchanged.
     */
    const val layerVec = "vec_w"
    const val layerCva = "cva_w"
    const val layerTer = "ter_w"
    const val layerCta = "cta_w"

    /**
     * The default argument reads Config.memoirTiandituStyle at each call, so a style change takes
     * effect on the next call without passing the style in.
     */
    fun baseLayer(style: Config.MemoirTiandituStyle = Config.memoirTiandituStyle): String =
        when (style) {
            Config.MemoirTiandituStyle.Terrain -> layerTer
            Config.MemoirTiandituStyle.Vector -> layerVec
        }

    fun annoLayer(style: Config.MemoirTiandituStyle = Config.memoirTiandituStyle): String =
        when (style) {
            Config.MemoirTiandituStyle.Terrain -> layerCta
            Config.MemoirTiandituStyle.Vector -> layerCva
        }

    /**
     * Folds any x into 0 until 2^zoom, including negatives: wrapX(-1, 3) gives (-1 % 8 + 8) % 8 =
     * 7. The n <= 0 branch returns 0 when the shift overflows, for example at zoom 31.
     */
    fun wrapX(x: Int, zoom: Int): Int {
        val n = 1 shl zoom
        return if (n <= 0) 0 else ((x % n) + n) % n
    }

    /**
     * Wraps x before building the URL, so tiles from covering that lie left or right of the world
     * still resolve to a valid column.
     */
    fun dataServerUrl(layer: String, tile: TiandituTile, tk: String): String {
        val wrappedX = wrapX(tile.x, tile.z)
        // Spreads requests over eight hosts by (y + x) mod 8: for tile x=9, y=3, z=3, x wraps to 1
        // and the host is t4.
        val sub = (tile.y + wrappedX) % 8
        return "https://t$sub.tianditu.gov.cn/DataServer" +
            "?T=$layer" +
            "&x=$wrappedX" +
            "&y=${tile.y}" +
            "&l=${tile.z}" +
            "&tk=$tk"
    }

    /** 衬底图层：地形风格垫矢量底图，矢量风格无需衬底。 */
    fun underlayLayer(style: Config.MemoirTiandituStyle): String? =
        when (style) {
            Config.MemoirTiandituStyle.Terrain -> layerVec
            Config.MemoirTiandituStyle.Vector -> null
        }

    /** 返回上一级父瓦片；已到最小级别时返回 null。 */
    fun parentOf(tile: TiandituTile): TiandituTile? {
        // Tiles at minZoom or below have no parent, and this null is what ends every parent walk
        // in the file.
        if (tile.z <= minZoom) return null
        val parentZ = tile.z - 1
        // floorDiv rounds toward negative infinity, so x=-1 maps to -1 rather than 0 before
        // wrapping. At z=4 that becomes x=7 at z=3, the same parent that x=15 has.
        val parentX = Math.floorDiv(tile.x, 2)
        val parentY = Math.floorDiv(tile.y, 2)
        return TiandituTile(wrapX(parentX, parentZ), parentY, parentZ)
    }

    /**
     * Applies parentOf steps times. It returns null once the walk passes minZoom, and returns the
     * tile itself when steps is 0 or less.
     */
    fun ancestor(tile: TiandituTile, steps: Int): TiandituTile? {
        var current: TiandituTile? = tile
        repeat(steps) {
            // The return inside repeat leaves ancestor itself, because repeat is inline.
            current = current?.let(TiandituTiles::parentOf)
            if (current == null) return null
        }
        return current
    }

    /**
     * 为每枚 covering 瓦片选一枚实际可绘制的 bitmap：自身命中即用，否则沿 parent 回落。
     * 返回按 z 升序去重（coarse 先 / fine 后画），供渲染「先铺父级再盖子级」。
     */
    fun tilesToDraw(
        wanted: List<TiandituTile>,
        available: Set<TiandituTile>,
    ): List<TiandituTile> {
        // The set drops the duplicates that arise when several wanted tiles fall back to the same
        // parent, and it keeps insertion order for the sort.
        val out = LinkedHashSet<TiandituTile>()
        for (w in wanted) {
            var cur: TiandituTile? = w
            var depth = 0
            // depth goes from 0 to fallbackAncestorSteps, so at most five tiles are checked: the
            // tile and four parents. A z=12 tile can fall back no further than z=8, and wanted
            // tiles with no available match are left out.
            while (cur != null && depth <= fallbackAncestorSteps) {
                if (available.contains(cur)) {
                    out.add(cur)
                    break
                }
                cur = parentOf(cur)
                depth++
            }
        }
        // sortedBy is stable, so tiles at the same zoom keep their first-found order while coarser
        // zooms come first.
        return out.sortedBy { it.z }
    }

    /**
     * 为尚不可用的瓦片各找一枚未尝试过的父级（遇到已可用的父级则跳过），供下一轮加载。
     */
    fun nextFallbackTiles(
        wanted: List<TiandituTile>,
        available: Set<TiandituTile>,
        tried: Set<TiandituTile>,
    ): List<TiandituTile> {
        // For each wanted tile that is not yet available, the walk climbs past ancestors already
        // in tried and adds the first untried one.
        val out = LinkedHashSet<TiandituTile>()
        for (w in wanted) {
            var cur: TiandituTile? = w
            var depth = 0
            // The walk stops at an available ancestor because takeIf turns it into null. That
            // wanted tile can already be drawn through tilesToDraw, so nothing is requested for
            // it.
            while (cur != null && depth <= fallbackAncestorSteps && !available.contains(cur)) {
                cur = cur.let(TiandituTiles::parentOf)?.takeIf { it !in available }
                if (cur == null) break
                // Ancestors already in tried are skipped rather than requested again. The walk
                // goes on to the next level until depth passes fallbackAncestorSteps.
                if (cur !in tried) {
                    out.add(cur)
                    break
                }
                depth++
            }
        }
        return out.toList()
    }

    /**
     * 采样颜色相对 RGB 均值的均方根偏差小于 6 时视为近似纯色填充。
     */
    fun isUniformFill(argbSamples: IntArray): Boolean {
        // Fewer than four samples always count as not uniform.
        if (argbSamples.size < 4) return false
        var sumR = 0.0
        var sumG = 0.0
        var sumB = 0.0
        // Only the red, green and blue bytes are read; the alpha byte never affects the result.
        for (c in argbSamples) {
            sumR += (c shr 16) and 0xFF
            sumG += (c shr 8) and 0xFF
            sumB += c and 0xFF
        }
        val n = argbSamples.size.toDouble()
        val meanR = sumR / n
        val meanG = sumG / n
        val meanB = sumB / n
        var sumSq = 0.0
        for (c in argbSamples) {
            val dr = ((c shr 16) and 0xFF) - meanR
            val dg = ((c shr 8) and 0xFF) - meanG
            val db = (c and 0xFF) - meanB
            sumSq += dr * dr + dg * dg + db * db
        }
        // This compares the root-mean-square distance from the mean colour: four identical samples
        // give 0 and return true, while samples spread about 10 units on one channel give about 10
        // and return false.
        return kotlin.math.sqrt(sumSq / n) < 6.0
    }

    /**
     * 将经纬度转为当前相机下、以屏幕左上角为原点的像素坐标（+y 向下）。
     */
    fun screenPoint(
        longitude: Double,
        latitude: Double,
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
    ): Pair<Float, Float> {
        // The function projects the camera centre and the point at the same zoom and places the
        // centre at mid-screen. For an 800x600 view, a point 50 world pixels right of the centre
        // lands at sx = 450.
        val z = camera.zoom
        val centerX = TiandituWebMercator.lngToPixelX(camera.centerLongitude, z)
        val centerY = TiandituWebMercator.latToPixelY(camera.centerLatitude, z)
        val px = TiandituWebMercator.lngToPixelX(longitude, z)
        val py = TiandituWebMercator.latToPixelY(latitude, z)
        val sx = (px - centerX + widthPx / 2.0).toFloat()
        val sy = (py - centerY + heightPx / 2.0).toFloat()
        return sx to sy
    }

    fun pan(camera: TiandituCamera, dxPx: Float, dyPx: Float): TiandituCamera {
        val z = camera.zoom
        val centerPixelX = TiandituWebMercator.lngToPixelX(camera.centerLongitude, z)
        val centerPixelY = TiandituWebMercator.latToPixelY(camera.centerLatitude, z)
        // Subtracting the drag moves the centre against the finger, so content follows it: a
        // rightward drag of 100 px shifts the centre 100 world pixels west at the current zoom.
        val nextCenterPixelX = centerPixelX - dxPx
        val nextCenterPixelY = centerPixelY - dyPx
        return TiandituCamera(
            zoom = z,
            centerLongitude = TiandituWebMercator.pixelXToLng(nextCenterPixelX, z),
            centerLatitude = TiandituWebMercator.pixelYToLat(nextCenterPixelY, z)
                .coerceIn(-85.05112878, 85.05112878),
        )
    }

    /**
     * 围绕 (focusX, focusY) 屏幕像素缩放，焦点对应经纬度在缩放后尽量保持不动。
     */
    fun zoomAt(
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
        focusX: Float,
        focusY: Float,
        newZoom: Double,
    ): TiandituCamera {
        // The requested zoom is clamped first. If the clamped value equals the current zoom, the
        // same camera instance is returned, so callers can detect a no-op by identity.
        val nextZoom = newZoom.coerceIn(minZoom.toDouble(), maxZoom.toDouble())
        if (nextZoom == camera.zoom) return camera
        val oldZ = camera.zoom
        val centerPixelX = TiandituWebMercator.lngToPixelX(camera.centerLongitude, oldZ)
        val centerPixelY = TiandituWebMercator.latToPixelY(camera.centerLatitude, oldZ)
        // This converts the focus screen position into world pixels at the old zoom, then into
        // longitude and latitude.
        val focusPixelX = centerPixelX - widthPx / 2.0 + focusX
        val focusPixelY = centerPixelY - heightPx / 2.0 + focusY
        val focusLng = TiandituWebMercator.pixelXToLng(focusPixelX, oldZ)
        val focusLat = TiandituWebMercator.pixelYToLat(focusPixelY, oldZ)
        val newFocusPixelX = TiandituWebMercator.lngToPixelX(focusLng, nextZoom)
        val newFocusPixelY = TiandituWebMercator.latToPixelY(focusLat, nextZoom)
        // The new centre is placed so that the focus's world pixel sits at focusX/focusY again.
        // The half-viewport added below turns that top-left origin back into a centre.
        val newCenterPixelX = newFocusPixelX - focusX
        val newCenterPixelY = newFocusPixelY - focusY
        return TiandituCamera(
            zoom = nextZoom,
            centerLongitude = TiandituWebMercator.pixelXToLng(newCenterPixelX + widthPx / 2.0, nextZoom),
            centerLatitude = TiandituWebMercator.pixelYToLat(newCenterPixelY + heightPx / 2.0, nextZoom)
                .coerceIn(-85.05112878, 85.05112878),
        )
    }

    /**
     * 对 [points] 拟合相机：单点用 9 级；多点取所有点仍落在留白内的最大整数 zoom（不超过 15），
     * 中心为包围盒中点。
     */
    fun fit(
        points: List<TiandituPoint>,
        widthPx: Int,
        heightPx: Int,
    ): TiandituCamera? {
        // This returns null for a non-positive viewport or an empty list. A single point gets zoom
        // 9 because a zero-size box has no bound to fit.
        if (widthPx <= 0 || heightPx <= 0) return null
        val first = points.firstOrNull() ?: return null
        var minLat = first.latitude
        var maxLat = first.latitude
        var minLng = first.longitude
        var maxLng = first.longitude
        points.drop(1).forEach { point ->
            minLat = min(minLat, point.latitude)
            maxLat = max(maxLat, point.latitude)
            minLng = min(minLng, point.longitude)
            maxLng = max(maxLng, point.longitude)
        }
        val centerLat = (minLat + maxLat) / 2.0
        val centerLng = (minLng + maxLng) / 2.0
        if (points.size == 1) {
            return TiandituCamera(
                zoom = 9.0,
                centerLongitude = centerLng,
                centerLatitude = centerLat,
            )
        }
        // Padding is 12% of the shorter side, at least 16 px: a 1080x1920 view gives 129 px and a
        // 100x100 view gives 16.
        val paddingPx = (min(widthPx, heightPx) * fitPaddingFraction).toInt().coerceAtLeast(16)
        var bestZoom = minZoom
        // This tries zooms 3..15 in order and stops at the first failure, so a larger zoom that
        // would fit again is never taken. If even zoom 3 fails, the result is still 3.
        for (z in minZoom until 16) {
            val candidate = TiandituCamera(
                zoom = z.toDouble(),
                centerLongitude = centerLng,
                centerLatitude = centerLat,
            )
            if (containsAll(points, candidate, widthPx, heightPx, paddingPx)) {
                bestZoom = z
            } else {
                break
            }
        }
        return TiandituCamera(
            zoom = bestZoom.toDouble(),
            centerLongitude = centerLng,
            centerLatitude = centerLat,
        )
    }

    /**
     * 总览缩放：按点集的 lat/lng **span** 直接反算 zoom（经度 span 按中心纬度余弦折算），
     * 与 [fit] 的逐级试探不同。span 除以约 0.82 以留出边距。
     */
    fun fitContent(
        points: List<TiandituPoint>,
        widthPx: Int,
        heightPx: Int,
    ): TiandituCamera? {
        if (widthPx <= 0 || heightPx <= 0) return null
        val box = bounds(points) ?: return null
        // Longitude span is scaled by cos(centre latitude), with the cosine kept at 0.05 or more
        // near the poles. A span below 0.02 is raised to 0.02, and dividing by about 0.82 widens
        // it for margin.
        val span = max(box.latSpan, box.lonSpan * cos(box.centerLat * Math.PI / 180.0).coerceAtLeast(0.05))
            .coerceAtLeast(0.02) / 0.8200000000000001
        // longitudeDelta converts the widened span back to degrees of longitude with the same
        // cosine floor, and it is capped at 360.
        return cameraForDeltas(
            centerLat = box.centerLat,
            centerLng = box.centerLng,
            latitudeDelta = span.coerceAtMost(180.0),
            longitudeDelta = (span / cos(box.centerLat * Math.PI / 180.0).coerceAtLeast(0.05)).coerceAtMost(360.0),
            widthPx = widthPx,
            heightPx = heightPx,
            longitudeFillsWidth = true,
        )
    }

    /**
     * 行程拟合：以全部轨迹点的 lat/lng **span** 为包围盒，中心取两端中点，span 各放大 1.24 倍留边距。
     */
    fun fitRoute(
        points: List<TiandituPoint>,
        widthPx: Int,
        heightPx: Int,
    ): TiandituCamera? {
        if (widthPx <= 0 || heightPx <= 0) return null
        val box = bounds(points) ?: return null
        var centerLng = box.centerLng
        var lonSpan = box.lonSpan
        // For spans over 180, longitudes are recompared in 0..360. Points at 175 and -165 become
        // 175 and 195, giving an arc span of 20 and a centre of 185, which is shifted to -175.
        if (lonSpan > 180.0) {
            // 经度跨度超过 180° 时改用 0–360° 表示比较，取较窄的一侧取中。
            fun wrap(v: Double) = if (v < 0) v + 360.0 else v
            val ws = points.map { wrap(it.longitude) }
            val arcSpan = ws.max() - ws.min()
            if (arcSpan < lonSpan) {
                centerLng = (ws.min() + ws.max()) / 2.0
                if (centerLng > 180.0) centerLng -= 360.0
                lonSpan = arcSpan
            }
        }
        // Spans are floored at 0.002 degrees before the 1.24 margin, so a single point or a
        // stationary route still gets a finite zoom.
        return cameraForDeltas(
            centerLat = box.centerLat.coerceIn(-90.0, 90.0),
            centerLng = centerLng.coerceIn(-180.0, 180.0),
            latitudeDelta = (max(box.latSpan, 0.002) * 1.24).coerceAtMost(180.0),
            longitudeDelta = (max(lonSpan, 0.002) * 1.24).coerceAtMost(360.0),
            widthPx = widthPx,
            heightPx = heightPx,
        )
    }

    private data class LonLatBounds(
        val centerLat: Double,
        val centerLng: Double,
        val latSpan: Double,
        val lonSpan: Double,
    )

    /**
     * This returns null for an empty list. Otherwise it gives the midpoint and extent of the plain
     * min/max box, without handling longitude wrap.
     */
    private fun bounds(points: List<TiandituPoint>): LonLatBounds? {
        val first = points.firstOrNull() ?: return null
        var minLat = first.latitude
        var maxLat = first.latitude
        var minLng = first.longitude
        var maxLng = first.longitude
        points.drop(1).forEach { point ->
            minLat = min(minLat, point.latitude)
            maxLat = max(maxLat, point.latitude)
            minLng = min(minLng, point.longitude)
            maxLng = max(maxLng, point.longitude)
        }
        return LonLatBounds(
            centerLat = (minLat + maxLat) / 2.0,
            centerLng = (minLng + maxLng) / 2.0,
            latSpan = maxLat - minLat,
            lonSpan = maxLng - minLng,
        )
    }

    /** 由经纬度 span 反算能容下的 zoom（限制在 [minZoom]..[maxZoom]）。 */
    private fun cameraForDeltas(
        centerLat: Double,
        centerLng: Double,
        latitudeDelta: Double,
        longitudeDelta: Double,
        widthPx: Int,
        heightPx: Int,
        longitudeFillsWidth: Boolean = false,
    ): TiandituCamera {
        // The vertical extent is clamped to the projectable latitude band and measured in zoom-0
        // pixels, the same space as pixelWidth on the next lines.
        val maxLat = (centerLat + latitudeDelta / 2.0).coerceAtMost(85.05112878)
        val minLat = (centerLat - latitudeDelta / 2.0).coerceAtLeast(-85.05112878)
        val pixelHeight = abs(TiandituWebMercator.latToPixelY(minLat, 0.0) - TiandituWebMercator.latToPixelY(maxLat, 0.0))
        val pixelWidth = longitudeDelta / 360.0 * tileSize
        // Each zoom is log2(viewport / extent): a 45-degree longitude span is 32 zoom-0 pixels,
        // and a 1024 px width gives log2(32) = 5. The 1e-6 floor keeps a zero extent from dividing
        // by zero.
        val zoomForHeight = ln(heightPx / pixelHeight.coerceAtLeast(1e-6)) / ln(2.0)
        val zoomForWidth = ln(widthPx / pixelWidth.coerceAtLeast(1e-6)) / ln(2.0)
        // Normally the smaller zoom wins so both axes fit. Only fitContent on a square viewport
        // uses the width zoom alone.
        val zoom = (if (longitudeFillsWidth && widthPx == heightPx) zoomForWidth else min(zoomForHeight, zoomForWidth))
            .coerceIn(minZoom.toDouble(), maxZoom.toDouble())
        return TiandituCamera(
            zoom = zoom,
            centerLongitude = centerLng,
            centerLatitude = centerLat,
        )
    }

    fun containsAll(
        points: List<TiandituPoint>,
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
        paddingPx: Int,
    ): Boolean {
        val safeMinX = paddingPx.toFloat()
        val safeMaxX = (widthPx - paddingPx).toFloat()
        val safeMinY = paddingPx.toFloat()
        val safeMaxY = (heightPx - paddingPx).toFloat()
        // If the padding leaves no inner area, the result is false even for an empty list.
        if (safeMaxX <= safeMinX || safeMaxY <= safeMinY) return false
        if (points.isEmpty()) return true
        return points.all { point ->
            val (sx, sy) = screenPoint(point.longitude, point.latitude, camera, widthPx, heightPx)
            sx in safeMinX..safeMaxX && sy in safeMinY..safeMaxY
        }
    }

    fun covering(camera: TiandituCamera, widthPx: Int, heightPx: Int, marginTiles: Int = 0): List<TiandituTile> {
        if (widthPx <= 0 || heightPx <= 0) return emptyList()
        // The tile grid is taken at camera.tileZoom. The viewport is divided by 2^(zoom - z) to
        // get its size in that grid's pixels: at zoom 10.5 over z 10, a 1000 px width covers about
        // 707 tile pixels.
        val z = camera.tileZoom
        val scale = 2.0.pow(camera.zoom - z)
        val logicalWidth = widthPx / scale
        val logicalHeight = heightPx / scale
        val centerPixelX = TiandituWebMercator.lngToPixelX(camera.centerLongitude, z.toDouble())
        val centerPixelY = TiandituWebMercator.latToPixelY(camera.centerLatitude, z.toDouble())
        val leftPixel = centerPixelX - logicalWidth / 2.0
        val topPixel = centerPixelY - logicalHeight / 2.0
        val margin = marginTiles.coerceAtLeast(0)
        // floor and ceil minus one give the inclusive indices of partly visible tiles at the
        // edges, and the margin widens the range by that many tiles on each side.
        val minX = floor(leftPixel / tileSize).toInt() - margin
        val maxX = ceil((leftPixel + logicalWidth) / tileSize).toInt() - 1 + margin
        val minY = floor(topPixel / tileSize).toInt() - margin
        val maxY = ceil((topPixel + logicalHeight) / tileSize).toInt() - 1 + margin
        val tileCount = 1 shl z
        return buildList {
            for (tileY in minY..maxY) {
                // Rows outside 0 until 2^z are dropped because nothing exists above or below the
                // world.
                if (tileY !in 0 until tileCount) continue
                for (tileX in minX..maxX) {
                    // Columns are left unwrapped so each tile keeps its own screen position across
                    // the antimeridian; dataServerUrl and parentOf wrap x when they need it.
                    add(TiandituTile(x = tileX, y = tileY, z = z))
                }
            }
        }
    }

    fun tileScreenRect(
        tile: TiandituTile,
        camera: TiandituCamera,
        widthPx: Int,
        heightPx: Int,
    ): TiandituTileScreenRect {
        // The rectangle uses the camera's exact zoom, so a z=10 tile seen at zoom 10.5 is drawn
        // about 362 px wide.
        val scale = 2.0.pow(camera.zoom - tile.z)
        val tileWorldSize = tileSize * scale
        val centerPixelX = TiandituWebMercator.lngToPixelX(camera.centerLongitude, camera.zoom)
        val centerPixelY = TiandituWebMercator.latToPixelY(camera.centerLatitude, camera.zoom)
        val leftPixel = centerPixelX - widthPx / 2.0
        val topPixel = centerPixelY - heightPx / 2.0
        // Raw tile.x is used without wrapping, so a tile from covering with x = -1 lands just left
        // of column 0.
        val tileScreenLeft = tile.x * tileSize * scale - leftPixel
        val tileScreenTop = tile.y * tileSize * scale - topPixel
        return TiandituTileScreenRect(
            tileScreenLeft,
            tileScreenTop,
            tileWorldSize,
            tileWorldSize,
        )
    }
}
