/*
 * Converts between longitude/latitude and global Web Mercator pixel coordinates for square
 * 256-pixel tiles, where the world is 2^zoom tiles wide. The Int-zoom overloads only widen zoom to
 * Double, so fractional zooms use the same formulas.
 */
package com.sysatra.feature.map

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

internal object TiandituWebMercator {
    const val tileSize = 256

    fun lngToPixelX(longitude: Double, zoom: Int) = lngToPixelX(longitude, zoom.toDouble())

    fun latToPixelY(latitude: Double, zoom: Int) = latToPixelY(latitude, zoom.toDouble())

    fun pixelXToLng(pixelX: Double, zoom: Int) = pixelXToLng(pixelX, zoom.toDouble())

    fun pixelYToLat(pixelY: Double, zoom: Int) = pixelYToLat(pixelY, zoom.toDouble())

    fun lngToPixelX(longitude: Double, zoom: Double): Double {
        val n = 2.0.pow(zoom)
        // Longitude maps linearly onto the width; at zoom 0, longitude 0 gives (0+180)/360*256 =
        // 128.
        return (longitude + 180.0) / 360.0 * n * tileSize
    }

    fun latToPixelY(latitude: Double, zoom: Double): Double {
        // Web Mercator latitude limit
        val maxLat = 85.05112878
        val lat = latitude.coerceIn(-maxLat, maxLat)
        val latRad = lat * PI / 180.0
        val n = 2.0.pow(zoom)
        // At latitude 0, ln(tan 0 + 1/cos 0) = ln 1 = 0, so y = 256/2 = 128 at zoom 0.
        return (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / PI) / 2.0 * n * tileSize
    }

    fun pixelXToLng(pixelX: Double, zoom: Double): Double {
        val n = 2.0.pow(zoom)
        return pixelX / (n * tileSize) * 360.0 - 180.0
    }

    fun pixelYToLat(pixelY: Double, zoom: Double): Double {
        val n = 2.0.pow(zoom)
        // Inverse of latToPixelY without clamping; pixelY 128 at zoom 0 gives mercator 0, and
        // atan(sinh 0) = latitude 0.
        val mercator = PI - (2.0 * PI * pixelY) / (n * tileSize)
        val latRad = atan(sinh(mercator))
        return latRad * (180.0 / PI)
    }
}
