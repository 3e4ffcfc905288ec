/*
 * Converts between longitude/latitude and Web Mercator pixel coordinates for memoir maps by
 * passing each call to TiandituWebMercator, with both Int and Double zoom overloads. zoomToFit
 * picks the whole zoom level that fits a coordinate span into a canvas.
 */
package com.sysatra.feature.socialpublish.memoir.domain

import com.sysatra.feature.map.TiandituWebMercator
import kotlin.math.log2
import kotlin.math.min

/**
 * 回忆录侧 Web Mercator 像素换算，全部委托给 [TiandituWebMercator]。
 */
object MemoirWebMercator {
    /**
     * Tile edge in pixels, read here only by zoomToFit.
     */
    const val tileSize: Int = 256

    fun lngToPixelX(longitude: Double, zoom: Int): Double =
        TiandituWebMercator.lngToPixelX(longitude, zoom)

    fun latToPixelY(latitude: Double, zoom: Int): Double =
        TiandituWebMercator.latToPixelY(latitude, zoom)

    fun pixelXToLng(pixelX: Double, zoom: Int): Double =
        TiandituWebMercator.pixelXToLng(pixelX, zoom)

    fun pixelYToLat(pixelY: Double, zoom: Int): Double =
        TiandituWebMercator.pixelYToLat(pixelY, zoom)

    fun lngToPixelX(longitude: Double, zoom: Double): Double =
        TiandituWebMercator.lngToPixelX(longitude, zoom)

    fun latToPixelY(latitude: Double, zoom: Double): Double =
        TiandituWebMercator.latToPixelY(latitude, zoom)

    fun pixelXToLng(pixelX: Double, zoom: Double): Double =
        TiandituWebMercator.pixelXToLng(pixelX, zoom)

    fun pixelYToLat(pixelY: Double, zoom: Double): Double =
        TiandituWebMercator.pixelYToLat(pixelY, zoom)

    /**
     * 根据经纬度跨度与画布像素估算整数缩放级别：连续 zoom 截断取整后限制在 [minZoom, maxZoom] 内。
     */
    fun zoomToFit(
        longitudeDelta: Double,
        latitudeDelta: Double,
        widthPx: Int,
        heightPx: Int,
        minZoom: Int = 3,
        maxZoom: Int = 15,
    ): Int {
        // Zero or negative spans are raised to 1e-6 degrees, so a single point never divides by
        // zero.
        val lng = longitudeDelta.coerceAtLeast(1e-6)
        val lat = latitudeDelta.coerceAtLeast(1e-6)
        // At zoom z the world is 256·2^z px across 360°, so z = log2(width·360 / (span·256)); for
        // example, 1080 px over 1° gives log2(1518.75) ≈ 10.57.
        val zx = log2(widthPx / lng * 360.0 / tileSize)
        // Latitude uses the same linear formula with height.
        val zy = log2(heightPx / lat * 360.0 / tileSize)
        // The smaller zoom fits both axes. toInt truncates, so 10.57 becomes 10, which is then
        // clamped to minZoom..maxZoom.
        return min(zx, zy).toInt().coerceIn(minZoom, maxZoom)
    }
}
